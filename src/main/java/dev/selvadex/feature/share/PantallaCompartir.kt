/*
 * Builds the Compose share screen: a top bar with a back action over a scrolling column that
 * explains exporting and importing saved music as a file. The screen does no file work itself; its
 * export, import and back buttons only call the callbacks the caller passes in. ColumnaDeTarea
 * gives other share tasks the same scrolling, margins and spacing. AccionSecundaria is a
 * secondary-hierarchy button with the copy glyph.
 */
package dev.selvadex.feature.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.selvadex.ui.Aire
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

@Composable
fun PantallaCompartir(
  onExportar: () -> Unit,
  onImportar: () -> Unit,
  onVolver: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Text colours come from the ink in the current composition, so they follow whatever ink the
  // surrounding theme provides.
  val tinta = LocalTinta.current
  Column(modifier = modifier.fillMaxSize()) {
    BarraDePantalla(titulo = "Compartir", onVolver = onVolver)
    // weight(1f) gives this column only the height left under the bar, so the content scrolls
    // while the bar stays fixed.
    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Medidas.margen),
      verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
      // spacedBy already puts airePequeno between children, so each Aire spacer adds to that gap
      // rather than replacing it.
      Aire(Medidas.aire)
      Text(
        "Pasa tu música a otro móvil en un archivo. No hace falta conexión, ni cuenta, ni que los dos móviles estén juntos: el archivo se guarda y se manda cuando quieras.",
        color = tinta.textoSecundario,
        style = Tipografia.cuerpo,
      )
      Aire(Medidas.aireMedio)
      EncabezadoDeSeccion("Exportar")
      Text(
        "Elige qué quieres mandar: una canción, un popurrí, un concierto o todo tu repertorio. " +
          "Se guarda un archivo que podrás enviar por donde quieras.",
        color = tinta.textoSecundario,
        style = Tipografia.secundario,
      )
      Boton("Exportar", onExportar, glifo = Glifo.COPIAR, anchoCompleto = true)
      Aire(Medidas.aireMedio)
      EncabezadoDeSeccion("Importar")
      Text(
        "Abre un archivo que te hayan mandado. Verás lo que trae —y dónde va a guardarse— " +
          "antes de que se guarde nada.",
        color = tinta.textoSecundario,
        style = Tipografia.secundario,
      )
      Boton("Importar archivo", onImportar, glifo = Glifo.ABAJO, anchoCompleto = true)
      Aire(Medidas.aireMedio)
      // Muted ink sets this closing note apart from the secondary-coloured explanations above it.
      Text(
        "Esto no es una sesión en red. Compartir mueve contenido guardado de un móvil a otro; " +
          "una sesión conecta a varios músicos para tocar juntos, y se abre desde Inicio.",
        color = tinta.textoMuted,
        style = Tipografia.secundario,
      )
      AireFinal()
    }
  }
}

/** La columna vertical —scroll, márgenes y aire— de una tarea de Compartir. */
@Composable
fun ColumnaDeTarea(
  modifier: Modifier = Modifier,
  contenido: @Composable () -> Unit,
) {
  // With no bar to share space with, no weight is applied here, and the column fills the caller's
  // whole area.
  Column(
    modifier = modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = Medidas.margen),
    verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
  ) {
    Aire(Medidas.aire)
    // The caller's composables become direct children of this Column, so the airePequeno spacing
    // applies between each of them.
    contenido()
    AireFinal()
  }
}

/**
 * The glyph is fixed to COPIAR whatever text is passed.
 */
@Composable
fun AccionSecundaria(
  texto: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) = Boton(texto, onClick, modifier, jerarquia = JerarquiaDeBoton.SECUNDARIA, glifo = Glifo.COPIAR)
