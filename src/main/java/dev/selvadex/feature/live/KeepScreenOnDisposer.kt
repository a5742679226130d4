package dev.selvadex.feature.live

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] que apaga `keepScreenOn` de la vista al
 * desecharse.
 */
internal class KeepScreenOnDisposer(private val vista: View) : DisposableEffectResult {
    /**
     * Always sets false; any earlier keepScreenOn value is not restored.
     */
    override fun dispose() { vista.keepScreenOn = false }
}
