/*
 * Checks first launch of MainActivity with no seeding rule. The name prompt must appear, the name
 * entered must lead to a home screen greeting «Hola, Lucía», and after the activity is recreated
 * the greeting returns without the prompt. The second part shows that the name outlives the
 * activity.
 */
package dev.selvadex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Primer arranque desde MainActivity: el nombre lleva a Inicio, que saluda con él. */
@RunWith(AndroidJUnit4::class)
class PrimerArranqueTest {

    /**
     * No seeding rule runs before this one, so MainActivity starts with no name set.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun unaInstalacionNuevaPideElNombreYLuegoAbreEnInicio() {
        rule.onNodeWithText("¿Cómo te llamas?").assertExists()
        // onNode requires the name field to be the only node with a set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("Lucía")
        rule.onNodeWithText("Empezar").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Hola, Lucía").fetchSemanticsNodes().isNotEmpty() }

        // Un segundo arranque ya no pasa por el primer arranque.
        rule.activityRule.scenario.recreate()
        // The greeting must come back after recreation. Only then is the prompt checked as absent,
        // so the assertion runs on a settled screen.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Hola, Lucía").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("¿Cómo te llamas?").assertDoesNotExist()
    }
}
