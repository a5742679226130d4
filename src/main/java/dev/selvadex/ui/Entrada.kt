package dev.selvadex.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sin movimiento: todo aparece estático y los toques no se aplastan. Lo trae [SinMovimiento]
 *  y lo respetan [entrada], [pulsable] y [aparecer]. Por defecto hay movimiento. */
val LocalMovimiento = compositionLocalOf { true }

/**
 * Apaga el movimiento mientras dure [contenido].
 */
@Composable
fun SinMovimiento(contenido: @Composable () -> Unit) {
    CompositionLocalProvider(LocalMovimiento provides false, content = contenido)
}

/**
 * Entrada de la fila: sube [desplazamiento] y se despliega hasta su sitio con un pequeño
 * [retardo] en milisegundos, para que una lista se ensamble en cascada en vez de aparecer
 * de golpe. [clave] debe ser lo que identifica el contenido, no el índice: la animación
 * solo se repite cuando cambia la clave.
 */
@Composable
fun Modifier.entrada(
    retardo: Int = 0,
    desplazamiento: Dp = 16.dp,
    clave: Any = Unit,
): Modifier {
    // With motion off, the row shows at once in its final place and full opacity, and no state,
    // effect or animation is created.
    if (!LocalMovimiento.current) return this
    // Starting false and flipping to true in the effect gives the animation a full 0 to 1 run.
    // Starting true would show the row already in place.
    var dentro by remember(clave) { mutableStateOf(false) }
    LaunchedEffect(clave) { dentro = true }
    val progreso by key(clave) {
        animateFloatAsState(
            targetValue = if (dentro) 1f else 0f,
            animationSpec = tween(540, delayMillis = retardo, easing = Movimiento.curva),
            label = "entrada",
        )
    }
    return graphicsLayer {
        alpha = progreso
        // The offset shrinks as progress grows. With 16 dp and progreso 0.25 the row sits 12 dp
        // below its place, and at 1 it rests.
        translationY = (1f - progreso) * desplazamiento.toPx()
    }
}

/**
 * Entrada escalonada para la fila [indice] de una lista. Es [entrada] con el retardo que
 * el índice le da a la cascada ([Movimiento.retardoDe]).
 */
@Composable
fun Modifier.entradaEnLista(indice: Int, clave: Any = Unit): Modifier =
    entrada(retardo = Movimiento.retardoDe(indice), clave = clave)

/**
 * La escala a la que se hunde un elemento pulsable ([pulsable]): [hundimiento] mientras
 * el dedo lo aprieta y 1 el resto del tiempo, con un muelle que la devuelve sin rebote.
 * Va aparte de la modifier para poderse reutilizar fuera de ella.
 */
@Composable
fun escalaDePulsacion(pulsado: Boolean, hundimiento: Float = 0.98f): State<Float> =
    animateFloatAsState(
        targetValue = if (pulsado) hundimiento else 1f,
        animationSpec = spring(dampingRatio = 1f, stiffness = 120f, visibilityThreshold = 0.001f),
        label = "pulsacion",
    )

/**
 * Se aplasta apenas se apoya el dedo y vuelve con un muelle al soltar. Solo escala.
 *
 * [source] deja compartir el interactionSource con otra modifier, como un `clickable`.
 * Por defecto pulsable trae el suyo y le pasa él mismo las pulsaciones del dedo.
 */
@Composable
fun Modifier.pulsable(
    source: MutableInteractionSource? = null,
    hundimiento: Float = 0.98f,
): Modifier {
    if (!LocalMovimiento.current) return this
    // The default source is remembered so it survives recomposition. A new one on each pass would
    // lose the pressed state.
    val interactionSource = source ?: remember { MutableInteractionSource() }
    val pulsado by interactionSource.collectIsPressedAsState()
    val escala by escalaDePulsacion(pulsado, hundimiento)
    // The own source gets the finger's presses here, left unconsumed for whatever sits below.
    val conDedo = if (source != null) this else pointerInput(interactionSource) {
        awaitEachGesture {
            val presion = PressInteraction.Press(awaitFirstDown(requireUnconsumed = false).position)
            interactionSource.tryEmit(presion)
            val suelta = waitForUpOrCancellation()
            interactionSource.tryEmit(if (suelta != null) PressInteraction.Release(presion) else PressInteraction.Cancel(presion))
        }
    }
    return conDedo.scale(escala)
}

/**
 * Aparición que solo funde, sin desplazamiento. [retardo] escalona varios que aparecen juntos.
 */
@Composable
fun Modifier.aparecer(retardo: Int = 0): Modifier {
    if (!LocalMovimiento.current) return this
    // With no key, the fade runs once while this stays in composition, unlike entrada, which
    // replays on a new clave.
    var dentro by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { dentro = true }
    val opacidad by animateFloatAsState(
        targetValue = if (dentro) 1f else 0f,
        animationSpec = tween(300, delayMillis = retardo, easing = Movimiento.curva),
        label = "aparecer",
    )
    return alpha(opacidad)
}
