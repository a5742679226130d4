package dev.selvadex.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.port.SongSummary
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.PastillaDeTono
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.colorDeSeccion

// One song row: title, details, section bars, badges and action buttons.
@Composable
private fun FilaDeCancion(
  cancion: SongSummary,
  onAbrir: () -> Unit,
  onTocar: () -> Unit,
  onOpciones: () -> Unit,
) {
  val tinta: Tinta = LocalTinta.current
  Column(
    modifier = Modifier.fillMaxWidth(),
  ) {
    // The clip comes before clickable so the press ripple follows the rounded corners. Padding
    // comes after it, so the padded area is also tappable.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 64.dp)
        .clip(RoundedCornerShape(Medidas.radioCampo))
        .clickable(onClick = onAbrir)
        .semantics {
          role = Role.Button
          contentDescription = descripcionDeCancion(cancion)
        }
        .padding(horizontal = Medidas.airePequeno, vertical = Medidas.airePequeno),
      horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Without sections no empty 6dp column is added, so the text starts at the row's padding.
      if (cancion.sectionKinds.isNotEmpty()) {
        Column(
          modifier = Modifier
            .width(6.dp)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(Medidas.radioPildora)),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          // At most six section bars are drawn and they split the strip height evenly. At the 44dp
          // minimum, with five 2dp gaps, each of six bars is about 5.7dp tall.
          cancion.sectionKinds.take(6).forEach { kind ->
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorDeSeccion(kind)),
            )
          }
        }
      }

      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        Text(
          text = cancion.title,
          style = Tipografia.titulo,
          color = tinta.textoPrincipal,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // With weight, the badges are measured first and the details text shrinks and ellipsizes
          // in the space left.
          Text(
            text = datosDeCancion(cancion),
            modifier = Modifier.weight(1f),
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          cancion.baseKey?.let { tono -> PastillaDeTono(tono) }
          if (!cancion.isExecutable) {
            PastillaDeEstado(texto = "Borrador", tono = TonoDeEstado.BORRADOR)
          }
        }
      }

      Row(
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Drafts get no Tocar button, only the Borrador badge, because both depend on
        // isExecutable.
        if (cancion.isExecutable) {
          Boton(
            texto = "Tocar",
            icono = Glifo.PLAY,
            alClic = onTocar,
            descripcion = "Entrar en directo con ${cancion.title}",
            compacto = true,
          )
        }
        // Options stay available for drafts too.
        TeclaDeIcono(
          icono = Glifo.PUNTOS,
          descripcion = "Opciones de ${cancion.title}",
          alClic = onOpciones,
        )
      }
    }
    // The divider sits outside the clickable, clipped row, so it takes no taps or ripple.
    Filo()
  }
}
