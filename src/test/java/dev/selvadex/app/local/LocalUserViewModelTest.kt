/*
 * Checks that LocalUserViewModel, built over AndroidLocalPreferences, asks for a first launch only
 * until it is finished and tidies the typed name. It also checks that a new model built over the
 * same context reads back the stored state, which is how a restart is simulated here.
 */
package dev.selvadex.app.local

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import dev.selvadex.application.local.LocalUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** First launch and the musician's name, over the app's SharedPreferences. */
@RunWith(AndroidJUnit4::class)
class LocalUserViewModelTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun viewModel(): LocalUserViewModel {
        val prefs = AndroidLocalPreferences(context)
        // One preferences object is passed for all three constructor parameters, so every part of
        // the model reads and writes the same store.
        return LocalUserViewModel(prefs, prefs, prefs)
    }

    @Test
    fun firstLaunchKeepsTheNameAndIsNotAskedAgain() {
        val primero = viewModel()
        assertTrue(primero.state.value.needsFirstLaunch)
        assertEquals("", primero.state.value.nameInput)

        // The input "  Ana   María " is expected back as "Ana María": the outer spaces are trimmed
        // and the inner run of spaces becomes one.
        primero.onNameChange("  Ana   María ")
        primero.finishFirstLaunch()
        assertFalse(primero.state.value.needsFirstLaunch)
        assertEquals("Ana María", primero.state.value.user.effectiveName)

        // A new start reads what was stored: no first launch, the name kept and ready to edit.
        val otraVez = viewModel()
        assertFalse(otraVez.state.value.needsFirstLaunch)
        assertEquals("Ana María", otraVez.state.value.user.displayName)
        assertEquals("Ana María", otraVez.state.value.nameInput)
    }

    @Test
    fun aBlankNameFallsBackToTheDefault() {
        val modelo = viewModel()
        modelo.onNameChange("   ")
        modelo.finishFirstLaunch()

        // A name made only of spaces is stored as no name at all. A model built afterwards then
        // reports LocalUser.DEFAULT_NAME as its effectiveName.
        assertNull(modelo.state.value.user.displayName)
        assertEquals(LocalUser.DEFAULT_NAME, viewModel().state.value.user.effectiveName)
    }
}
