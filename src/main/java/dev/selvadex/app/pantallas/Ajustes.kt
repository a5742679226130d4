/*
 * Builds the settings screen from one snapshot of the view model's state, collected with the
 * lifecycle, and sends every user action back through the view model's methods. The only state
 * kept here is the local `guardado` flag for the name confirmation banner and, inside each
 * `MasInformacion`, an open or closed flag. A fixed top bar sits above a scrolling column of
 * cards. The cards cover the display name, the precount, help, device data, a privacy note and
 * licences. Two private helpers build the expandable explanations and the read-only device fields.
 */
package dev.selvadex.app.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.selvadex.app.local.LocalUserViewModel
import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.BandaDeInformacion
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.ControlSegmentado
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.Interruptor
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/**
 * Ajustes: el nombre del músico, la precuenta, la ayuda, los datos del
 * dispositivo y las licencias.
 */
@Composable
fun AjustesScreen(
    viewModel: LocalUserViewModel,
    nombreDelDispositivo: String,
    identificadorDelDispositivo: String,
    onVolver: (() -> Unit)? = null,
) {
    val tinta = LocalTinta.current
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes the
    // whole screen, so everything below reads from the same snapshot.
    val estado by viewModel.state.collectAsStateWithLifecycle()

    // El nombre se escribe a su ritmo y se confirma con una acción explícita.
    var guardado by remember { mutableStateOf(false) }
    // `orEmpty` lets a null stored name compare equal to an empty input. With displayName null and
    // nameInput "", `hayCambios` is false and the button shows "Guardado", disabled.
    val nombreActual = estado.user.displayName.orEmpty()
    // Recomputed on every recomposition, and it drives both the button label and whether the
    // button is enabled.
    val hayCambios = estado.nameInput != nombreActual

    Column(modifier = Modifier.fillMaxSize()) {
        BarraDePantalla("Ajustes", onVolver = onVolver, detalle = "Tu nombre, la precuenta, la ayuda y este dispositivo")

        // `weight(1f)` gives the scrolling column the height left under the bar, so
        // `verticalScroll` gets a bounded height to scroll within.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
            verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
        ) {
            // The view model keeps this flag, and the banner stays until dismissing it calls
            // `consumeHelpReset`.
            if (estado.helpReset) {
                BandaDeInformacion(
                    texto = "Listo: la ayuda vuelve a mostrarse desde el principio, incluidos los avisos que ya habías descartado.",
                    tono = TonoDeEstado.BIEN,
                    onDescartar = viewModel::consumeHelpReset,
                )
            }
            // `guardado` lives only in this composition, through `remember` rather than a saveable
            // state, so it is lost on a configuration change or when leaving the screen. Only
            // dismissing the banner clears it, and editing the name again does not.
            if (guardado) {
                // La confirmación dice además con qué nombre se aparecerá.
                BandaDeInformacion(
                    texto =
                        "Nombre guardado. En una sesión en red aparecerás como " +
                            "«${estado.user.effectiveName}».",
                    tono = TonoDeEstado.BIEN,
                    onDescartar = { guardado = false },
                )
            }

            Tarjeta {
                EncabezadoDeSeccion("Tu nombre")
                Campo(
                    valor = estado.nameInput,
                    onValor = viewModel::onNameChange,
                    etiqueta = "Cómo te llamas",
                    ayuda =
                        "El nombre que verán los demás músicos cuando entres en una " +
                            "sesión en red. Se puede dejar vacío —aparecerás como " +
                            "«Músico»— y no es una cuenta: no hay correo, ni contraseña, " +
                            "ni nada que enviar.",
                    marcador = "Músico",
                    maxCaracteres = 40,
                    unaLinea = true,
                )
                // The click uses `estado.nameInput` from the current composition and raises
                // `guardado` only after `saveName` returns. The banner then reads `effectiveName`
                // from whatever state the next recomposition brings. Because the button is
                // disabled when nothing changed, an unchanged name cannot be saved again.
                Boton(
                    texto = if (hayCambios) "Guardar" else "Guardado",
                    onClick = {
                        viewModel.saveName(estado.nameInput)
                        guardado = true
                    },
                    activo = hayCambios,
                    descripcion = "Guardar el nombre",
                    anchoCompleto = true,
                )
            }

            Tarjeta {
                EncabezadoDeSeccion("PRECUENTA")
                // Options, selection and choice all rely on the order of `entries`. With UNO and
                // DOS in that order, tapping index 1 calls `setCompasesDePrecuenta(DOS)`, and
                // `indexOf(DOS)` gives 1 back as the selected segment.
                ControlSegmentado(
                    opciones = PrecuentaDeCompases.entries.map { it.etiqueta },
                    seleccionada = PrecuentaDeCompases.entries.indexOf(estado.compases),
                    onElegir = { viewModel.setCompasesDePrecuenta(PrecuentaDeCompases.entries[it]) },
                    descripcionDe = {
                        when (PrecuentaDeCompases.entries[it]) {
                            // This `when` is the lambda's result, so it must be exhaustive. A new
                            // `PrecuentaDeCompases` constant will not compile until it gets a
                            // description here.
                            PrecuentaDeCompases.UNO -> "Un compás: cuatro clics en 4/4 y la entrada después"
                            PrecuentaDeCompases.DOS -> "Dos compases: ocho clics en 4/4 y la entrada después"
                        }
                    },
                )
                // La precuenta se explica al lado, no dentro de cada opción.
                Text(
                    text =
                        "Cuánto dura la cuenta antes de entrar. Sus clics suenan " +
                            "iguales entre sí y la música entra con su acento en el " +
                            "pulso siguiente.",
                    color = tinta.textoSecundario,
                    style = Tipografia.secundario,
                    maxLines = 3,
                )
            }

            Tarjeta {
                EncabezadoDeSeccion("Ayuda")
                Interruptor(
                    titulo = "Avisos de ayuda",
                    detalle =
                        "Explican una función cuando se vuelve relevante. Cada aviso " +
                            "se puede descartar por separado.",
                    encendido = estado.helpEnabled,
                    onCambio = viewModel::setHelpEnabled,
                    descripcion =
                        if (estado.helpEnabled) "Avisos de ayuda, encendidos" else "Avisos de ayuda, apagados",
                )
                // `resetHelp` is what makes the view model raise `helpReset`, which shows the
                // banner at the top of the column.
                Boton(
                    texto = "Volver a mostrar los avisos",
                    onClick = viewModel::resetHelp,
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                    descripcion = "Encender la ayuda otra vez y olvidar los avisos descartados",
                    glifo = Glifo.REINICIAR,
                    anchoCompleto = true,
                )
                // This explanation refers to the banner "above", which holds only while the help
                // banner stays first in the column.
                Text(
                    text =
                        "Si ya estaba encendida no verás ningún cambio en el momento, " +
                            "y por eso aparece la confirmación de arriba.",
                    color = tinta.textoSecundario,
                    style = Tipografia.secundario,
                    maxLines = 3,
                )
            }

            Tarjeta {
                EncabezadoDeSeccion("Este dispositivo")
                // Blank values are shown as "Sin dato" by `DatoDeSoloLectura`.
                DatoDeSoloLectura(etiqueta = "Nombre", valor = nombreDelDispositivo)
                DatoDeSoloLectura(
                    etiqueta = "Identificador",
                    valor = identificadorDelDispositivo,
                    monoespaciada = true,
                )
                // Each panel needs its own `clave`, because `MasInformacion` resets its open flag
                // whenever the key changes.
                MasInformacion(
                    clave = "como-se-genero-el-identificador",
                    resumen = "¿De dónde sale este identificador?",
                ) {
                    Text(
                        text =
                            "Se generó al azar en este teléfono al instalar la " +
                                "aplicación. No se deriva de ningún dato tuyo, no se " +
                                "puede rastrear y sirve para que la sesión en red " +
                                "distinga un dispositivo de otro. Si desinstalas la " +
                                "aplicación, desaparece.",
                        color = tinta.textoSecundario,
                        style = Tipografia.secundario,
                    )
                }
            }

            // This card has no `EncabezadoDeSeccion`. Its title row is built by hand so the lock
            // icon can sit beside the title, and `maxLines = 1` with an ellipsis keeps the title
            // on one line.
            Tarjeta {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icono(Glifo.CANDADO, tinta.progreso, Medidas.icono)
                    Text(
                        text = "Sin cuentas y sin servidores",
                        color = tinta.textoPrincipal,
                        style = Tipografia.titulo,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    text =
                        "Tus canciones, el historial y estos ajustes se guardan solo " +
                            "en este teléfono.",
                    color = tinta.textoSecundario,
                    style = Tipografia.cuerpo,
                    maxLines = 2,
                )
                // The panel is shown closed, so the long text below is composed only after the
                // user taps "Ver".
                MasInformacion(
                    clave = "sin-cuentas-y-sin-servidores",
                    resumen = "¿Qué significa exactamente?",
                ) {
                    Text(
                        text =
                            "SelvaDex guarda tus canciones, tu historial y estos " +
                                "ajustes en este teléfono, y no los manda a ningún " +
                                "servidor: no tenemos. Si abres una sesión para ensayar " +
                                "con otros músicos, los teléfonos que participan " +
                                "intercambian tu nombre, el concierto y el punto por el " +
                                "que vais; eso pasa solo cuando tú abres la sesión, va " +
                                "por tu red local y no sale de ella. " +
                                "No hay nada más: esta versión no lleva publicidad, así que no hay " +
                                "ninguna conexión que se abra sola, y la aplicación " +
                                "funciona entera sin conexión.",
                        color = tinta.textoSecundario,
                        style = Tipografia.secundario,
                    )
                }
            }

            Tarjeta {
                EncabezadoDeSeccion("Licencias de terceros")
                Text(
                    text =
                        "Esta aplicación no empaqueta tipografías de terceros: usa la " +
                            "tipografía del sistema. Las demás obras de terceros son " +
                            "bibliotecas de código abierto, casi todas bajo Apache-2.0, " +
                            "y su texto de licencia viaja dentro del archivo de la aplicación.",
                    color = tinta.textoSecundario,
                    style = Tipografia.cuerpo,
                )
            }

            // `AireFinal` is the last child of the scrolling column, so it only shows once the
            // user scrolls to the end.
            AireFinal()
        }
    }
}

/**
 * Explicación desplegable bajo un encabezado. Arranca cerrada y vuelve a
 * cerrarse al cambiar de [clave].
 */
@Composable
private fun MasInformacion(
    clave: String,
    resumen: String,
    contenido: @Composable () -> Unit,
) {
    // Keying `remember` on `clave` drops the old flag and starts closed again when the key
    // changes. A configuration change also closes the panel, since the state is not saved.
    var abierta by remember(clave) { mutableStateOf(false) }
    // La acción lleva texto y descripción, no solo la flecha.
    EncabezadoDeSeccion(
        texto = resumen,
        accion = if (abierta) "Ocultar" else "Ver",
        onAccion = { abierta = !abierta },
        glifoDeAccion = if (abierta) Glifo.CHEVRON_ABAJO else Glifo.CHEVRON_DERECHA,
        descripcionDeAccion = if (abierta) "Ocultar la explicación: $resumen" else "Ver la explicación: $resumen",
    )
    // While closed, `contenido` is not composed at all, so closing a panel removes its content
    // from the composition rather than hiding it.
    if (abierta) contenido()
}

/**
 * Shows a small one-line label over a value. The value wraps to at most two lines and is then cut
 * with an ellipsis. `monoespaciada` only switches the value's style from `Tipografia.cuerpo` to
 * `Tipografia.cifra`.
 */
@Composable
private fun DatoDeSoloLectura(
    etiqueta: String,
    valor: String,
    monoespaciada: Boolean = false,
) {
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text = etiqueta, color = tinta.textoSecundario, style = Tipografia.mini, maxLines = 1)
        // `ifBlank` catches both an empty string and one made only of whitespace. A value of "   "
        // shows "Sin dato".
        Text(
            text = valor.ifBlank { "Sin dato" },
            color = tinta.textoPrincipal,
            style = if (monoespaciada) Tipografia.cifra else Tipografia.cuerpo,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
