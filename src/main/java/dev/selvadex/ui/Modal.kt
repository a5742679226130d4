package dev.selvadex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

val LocalModalesAbiertos = compositionLocalOf { mutableStateOf(0) }

// Counts this modal as open while it stays in the composition.
@Composable
fun AvisoDeModalAbierto() {
    val estado = LocalModalesAbiertos.current
    // The Unit key counts one open on entry and one close on exit, however often this recomposes.
    DisposableEffect(Unit) {
        estado.value += 1
        // The decrement is floored at zero, so the count never goes negative.
        onDispose { estado.value = (estado.value - 1).coerceAtLeast(0) }
    }
}
