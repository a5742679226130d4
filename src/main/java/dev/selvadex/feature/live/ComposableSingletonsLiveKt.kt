package dev.selvadex.feature.live

import androidx.compose.runtime.Composable

// Lambda composable que muestra PieDeDirecto
object ComposableSingletonsLiveKt {
    /**
     * Stored once in an object, so every caller shares this lambda.
     */
    internal val lambda: @Composable (() -> Unit) = { PieDeDirecto(null) }
}
