package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.feature.live.ContextoDeSesion
import dev.selvadex.feature.live.SuperficieDeDirecto
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas

/**
 * Superficie de la sesión en curso: controles en directo sobre [SuperficieDeDirecto]
 * y hoja de opciones de la sesión.
 */
@Composable
private fun SuperficieDeSesion(
    estado: SessionUiState,
    live: LiveState,
    viewModel: SessionViewModel,
    nombreDeEsteAparato: String?,
    onPeticion: (Peticion) -> Unit,
    onAbrirMusicos: () -> Unit,
    modifier: Modifier,
) {
    val director = estado.role == SessionRoleChoice.DIRECTOR
    var hojaVisible by remember { mutableStateOf(false) }
    // La pantalla no se apaga mientras suena o hay cuenta atrás.
    val view = LocalView.current
    // A non-null preCount counts as playing, so the screen stays on during the count-in before
    // playback starts.
    val reproduciendo = live.isPlaying || live.preCount != null
    // Re-keyed on reproduciendo, so onDispose first clears the flag and the effect then sets the
    // new value. Leaving composition always clears it, letting the screen sleep again.
    DisposableEffect(view, reproduciendo) {
        view.keepScreenOn = reproduciendo
        onDispose { view.keepScreenOn = false }
    }

    Column(modifier.fillMaxSize().background(LocalTinta.current.fondo)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            SuperficieDeDirecto(
                live = live,
                etiquetaDeSesion = estado.effectiveSessionName.ifBlank { "Sesión" },
                esDirector = director,
                onAbrirOpciones = { hojaVisible = true },
                onTogglePlay = viewModel::togglePlay,
                onStop = { onPeticion(Peticion.DETENER) },
                onAnterior = { accionDeLaSesion(viewModel, live) },
                onSeccionAnterior = { viewModel.command(SessionCommand.PreviousSection) },
                onSeccionSiguiente = { viewModel.command(SessionCommand.NextSection) },
                onCompases = { accionDeLaSesionConIndice(viewModel, live, it) },
                onAbrirPartes = null,
                onItemAnterior = { viewModel.command(SessionCommand.PreviousItem) }.takeIf { director },
                onItemSiguiente = { viewModel.command(SessionCommand.NextItem) }.takeIf { director },
                accionDeItem = null,
                etiquetaDeAcciones = "Acciones de la sesión",
                accionPrincipal = {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = Medidas.objetivo),
                        Arrangement.Center, Alignment.CenterVertically,
                    ) {
                        if (director) {
                            BotonDeTexto(
                                textoDeMusicos(estado), onAbrirMusicos, glifo = Glifo.RED_GRUPO,
                                tono = LocalTinta.current.textoSecundario,
                            )
                        } else {
                            // A non-director's button opens the options sheet instead of the
                            // musicians list. A null device name falls back to the generic text.
                            BotonDeTexto(
                                if (nombreDeEsteAparato == null) "Tocas tu parte" else "Tocas como $nombreDeEsteAparato",
                                { hojaVisible = true }, glifo = Glifo.RED,
                                tono = LocalTinta.current.textoSecundario,
                            )
                        }
                    }
                },
                contexto = { ContextoDeSesion(fraseDeEnlace(estado.connection, director), estado.connection == ConnectionState.CONNECTED) },
                enSesion = true,
            )
        }
    }

    // The sheet is drawn outside the Column and only while hojaVisible is true. onCerrar resets
    // the flag, and the next open comes from the options button or the non-director's button.
    if (hojaVisible) {
        HojaDeOpciones(
            tituloHoja = estado.effectiveSessionName.ifBlank { "Sesión" },
            opciones = opcionesDeLaSesion(director) { onPeticion(it) },
            onCerrar = { hojaVisible = false },
            detalle = detalleDeLaSesion(estado),
        )
    }
}
