/*
 * Compose effect result that clears the view's keep-screen-on flag once disposed.
 */
package dev.selvadex.app.session

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
