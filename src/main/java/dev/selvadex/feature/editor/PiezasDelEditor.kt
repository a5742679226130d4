package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Mode
import dev.selvadex.domain.music.PitchClass
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.Chip
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PanelDeHoja
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.ValorDeCampo

/** Fórmulas de compás que se ofrecen como atajo. */
internal val FORMULAS: List<Pair<String, TimeSignature>> = listOf(
  "4/4" to TimeSignature(4, 4),
  "3/4" to TimeSignature(3, 4),
  "2/4" to TimeSignature(2, 4),
)

/** Las fórmulas a ofrecer para una actual: las de [FORMULAS], más ella si no está entre
 * ellas. */
internal fun formulasCon(actual: TimeSignature): List<Pair<String, TimeSignature>> =
  if (FORMULAS.any { it.second == actual }) FORMULAS else FORMULAS + (actual.toString() to actual)

/** El contenedor de una hoja del editor: el panel de la hoja y un pie de dos acciones
 * —**Cancelar** y la acción propia de la hoja—. La acción se apaga con [activa] y
 * [descripcionDeAccion] la describe al recibir el foco. */
@Composable
internal fun HojaDelEditor(
  titulo: String,
  detalle: String?,
  accion: String,
  onAccion: () -> Unit,
  onCancelar: () -> Unit,
  modifier: Modifier = Modifier,
  activa: Boolean = true,
  descripcionDeAccion: String? = null,
  contenido: @Composable () -> Unit,
) = PanelDeHoja(
  titulo = titulo,
  detalle = detalle,
  onCerrar = onCancelar,
  modifier = modifier,
  accion = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
      verticalAlignment = Alignment.Top,
    ) {
      Boton(
        texto = "Cancelar",
        onClick = onCancelar,
        modifier = Modifier.weight(1f),
        jerarquia = JerarquiaDeBoton.SECUNDARIA,
        descripcion = "Cerrar sin cambiar nada",
      )
      // Only the sheet's own action can be turned off. Cancelar always stays enabled.
      Boton(
        texto = accion,
        onClick = onAccion,
        activo = activa,
        modifier = Modifier.weight(1f),
        descripcion = descripcionDeAccion,
      )
    }
  },
) { contenido() }

/** Un apartado de una hoja: un **encabezado de sección** y lo que se apila bajo él. */
@Composable
internal fun Apartado(
  titulo: String,
  modifier: Modifier = Modifier,
  contenido: @Composable () -> Unit,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
  ) {
    EncabezadoDeSeccion(titulo)
    contenido()
  }
}

/** Fila de chips entre opciones excluyentes, todas visibles de una vez. Ocupa todo el
 * ancho. [descripcionDe] da la descripción de cada opción. */
@Composable
internal fun SelectorDeChips(
  opciones: List<String>,
  seleccionada: Int,
  onElegir: (Int) -> Unit,
  modifier: Modifier = Modifier,
  descripcionDe: ((Int) -> String)? = null,
) {
  // FlowRow: las opciones pasan a otra hilera cuando no caben a lo ancho.
  FlowRow(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
  ) {
    // Chips report their position in opciones, not their label, so callers must map indices in the
    // same order they built the list.
    opciones.forEachIndexed { indice, opcion ->
      Chip(
        texto = opcion,
        seleccionado = indice == seleccionada,
        onClick = remember(onElegir, indice) { { onElegir(indice) } },
        descripcion = descripcionDe?.invoke(indice),
      )
    }
  }
}

/** Campo de texto que guarda su propio texto, recortado a [maxCaracteres], y solo lo
 * comunica con [onValor] si no queda en blanco o si [permitirVacio]. Vacío y sin
 * [permitirVacio], muestra [mensajeSiVacio] como error. */
@Composable
internal fun CampoDeTexto(
  valor: String,
  onValor: (String) -> Unit,
  etiqueta: String,
  modifier: Modifier = Modifier,
  ayuda: String? = null,
  marcador: String? = null,
  maxCaracteres: Int = Integer.MAX_VALUE,
  unaLinea: Boolean = true,
  permitirVacio: Boolean = true,
  mensajeSiVacio: String = "Hace falta un valor.",
  valorDe: ValorDeCampo = ValorDeCampo.CORRIENTE,
  marca: (@Composable () -> Unit)? = null,
) {
  // Remembered without a key, so this reads valor only once. Later outside changes arrive through
  // the LaunchedEffect below, which also overwrites any half-typed text.
  var texto by remember { mutableStateOf(valor) }
  // Resincronizar cuando el valor cambia desde afuera.
  LaunchedEffect(valor) { texto = valor }
  // Keyed on its inputs, so a new onValor or limit builds a new callback. texto is state, so the
  // callback always writes the current field.
  val onValorNuevo = remember(maxCaracteres, permitirVacio, onValor) {
    { nuevo: String ->
      texto = nuevo.take(maxCaracteres)
      // texto keeps the trimmed text even when it is not passed on. A field that may not be empty
      // can therefore look blank while the caller still holds the previous value.
      if (texto.isNotBlank() || permitirVacio) onValor(texto)
    }
  }
  Campo(
    valor = texto,
    onValor = onValorNuevo,
    etiqueta = etiqueta,
    modifier = modifier,
    ayuda = ayuda,
    error = if (!permitirVacio && texto.isBlank()) mensajeSiVacio else null,
    unaLinea = unaLinea,
    maxCaracteres = maxCaracteres,
    marcador = marcador,
    valorDe = valorDe,
    marca = marca,
  )
}

/** Campo de un número acotado entre [minimo] y [maximo]. Guarda su propio texto (solo
 * dígitos, hasta cuatro) y solo lo comunica con [onValor] cuando el entero cae en el
 * rango, o como null si queda vacío y no es [obligatorio]. Con el campo vacío,
 * [errorExterno] gana sobre [mensajeSiVacio]. */
@Composable
internal fun CampoDeNumero(
  valor: Int?,
  onValor: (Int?) -> Unit,
  etiqueta: String,
  minimo: Int,
  maximo: Int,
  modifier: Modifier = Modifier,
  ayuda: String? = null,
  obligatorio: Boolean = false,
  mensajeDeRango: String? = null,
  mensajeSiVacio: String = "Hace falta un número.",
  errorExterno: String? = null,
) {
  // Resincronizar cuando el valor cambia desde afuera.
  var texto by remember { mutableStateOf(valor?.toString().orEmpty()) }
  LaunchedEffect(valor) { texto = valor?.toString().orEmpty() }
  val numero = texto.trim().toIntOrNull()
  // The order matters: errorExterno is shown only while the field is blank. Any typed text
  // switches to the local checks, first whether it parses and then whether it is in range.
  val error = when {
    texto.isBlank() && errorExterno != null -> errorExterno
    texto.isBlank() -> if (obligatorio) mensajeSiVacio else null
    numero == null -> "Escribe un número."
    numero !in minimo..maximo -> mensajeDeRango ?: "Escribe un número entre $minimo y $maximo."
    else -> null
  }
  // El texto fuera de rango se queda en el campo, pero no se comunica.
  val onValorNuevo = remember(minimo, maximo, onValor, obligatorio) {
    { nuevo: String ->
      texto = nuevo.filter { it.isDigit() }.take(4)
      // The text has already been cut to at most four digits, so this parse cannot overflow, and
      // no value above 9999 can be typed. A number outside minimo..maximo stays on screen but is
      // never passed on, so the caller keeps its last valid value.
      val n = texto.toIntOrNull()
      if (n != null && n in minimo..maximo) onValor(n)
      else if (texto.isBlank() && !obligatorio) onValor(null)
    }
  }
  Campo(
    valor = texto,
    onValor = onValorNuevo,
    etiqueta = etiqueta,
    ayuda = ayuda,
    error = error,
    soloNumeros = true,
    modifier = modifier,
    valorDe = ValorDeCampo.CIFRA,
  )
}

/** La hoja de la tonalidad: una tónica y un modo, elegidos con chips. El modo se oculta
 * mientras no hay tónica. Quitar la tonalidad es una opción más entre los chips
 * ("Sin tono"). */
@Composable
internal fun HojaDeTonalidad(
  titulo: String,
  detalle: String?,
  actual: Key?,
  onCancelar: () -> Unit,
  onElegir: (Key?) -> Unit,
) {
  val tinta = LocalTinta.current
  // The choice lives here until "Poner" is pressed. Cancelling leaves the piece's key untouched.
  var raiz by remember { mutableStateOf(actual?.root) }
  // Defaults to major when there is no key. It is kept when the tonic is cleared, so picking a
  // tonic again brings back the last mode.
  var modo by remember { mutableStateOf(actual?.mode ?: Mode.MAJOR) }
  // Index 0 of the chips is "Sin tono", so every pitch class sits one place later than in
  // PitchClass.entries: chip i stands for entries[i - 1], and a tonic at entries index 2 is shown
  // as chip 3.
  val tonos = listOf("Sin tono") + PitchClass.entries.map { it.label }
  HojaDelEditor(
    titulo = titulo,
    detalle = detalle,
    accion = "Poner",
    onAccion = { onElegir(raiz?.let { Key(it, modo) }) },
    onCancelar = onCancelar,
    descripcionDeAccion = raiz
      ?.let { "Poner ${Key(it, modo)} como tonalidad" }
      ?: "Dejar la pieza sin tonalidad",
  ) {
    Text(
      text = "Elegida: ${raiz?.let { Key(it, modo) } ?: "sin tonalidad"}",
      color = tinta.textoPrincipal,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = Tipografia.cuerpo,
    )
    Apartado(titulo = "Tónica") {
      SelectorDeChips(
        opciones = tonos,
        seleccionada = raiz?.let { PitchClass.entries.indexOf(it) + 1 } ?: 0,
        onElegir = { raiz = if (it == 0) null else PitchClass.entries[it - 1] },
        descripcionDe = { if (it == 0) "Sin tonalidad" else "Tónica ${PitchClass.entries[it - 1].label}" },
      )
    }
    // Only the chips are hidden here. modo keeps its value while there is no tonic.
    if (raiz != null) {
      Apartado(titulo = "Modo") {
        SelectorDeChips(
          opciones = listOf("Mayor", "Menor"),
          seleccionada = if (modo == Mode.MAJOR) 0 else 1,
          onElegir = { modo = if (it == 0) Mode.MAJOR else Mode.MINOR },
          descripcionDe = { if (it == 0) "Modo mayor" else "Modo menor" },
        )
      }
    } else {
      Text(
        text = "Sin tonalidad la canción se guarda igual: queda como borrador hasta que tenga tempo y secciones.",
        color = tinta.textoSecundario,
        maxLines = 3,
        style = Tipografia.secundario,
      )
    }
  }
}
