package dev.selvadex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString

// Lo que hace y ve quien usa la app, para las pruebas de los trabajos desde MainActivity. Si algo no
// llega, se imprime el árbol de la pantalla antes de fallar.

/** Si la pantalla muestra algún nodo que cumple [matcher]. */
internal fun ComposeTestRule.hay(matcher: SemanticsMatcher): Boolean =
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Espera hasta [ms] a que se cumpla [condicion]; si no, falla nombrando [que]. */
internal fun ComposeTestRule.esperarQue(que: String, ms: Long = 5_000, condicion: () -> Boolean) {
    try {
        waitUntil(ms, condicion)
    } catch (e: Throwable) {
        println(onRoot(useUnmergedTree = true).printToString())
        throw AssertionError("no llega: $que", e)
    }
}

/** Espera a que la pantalla muestre [matcher] (las cargas de Room van en segundo plano). */
internal fun ComposeTestRule.esperar(matcher: SemanticsMatcher) = esperarQue(matcher.description) { hay(matcher) }

/** Espera a que la pantalla deje de mostrar [matcher]. */
internal fun ComposeTestRule.esperarQueNo(matcher: SemanticsMatcher) =
    esperarQue("que se vaya ${matcher.description}") { !hay(matcher) }

/** Comprueba que la pantalla, ya asentada, muestra cada uno de [matchers]. */
internal fun ComposeTestRule.ve(vararg matchers: SemanticsMatcher) {
    waitForIdle()
    matchers.firstOrNull { !hay(it) }?.let {
        println(onRoot(useUnmergedTree = true).printToString())
        throw AssertionError("no se ve: ${it.description}")
    }
}

/** Espera a [matcher] y lo pulsa. */
internal fun ComposeTestRule.tocar(matcher: SemanticsMatcher) {
    esperar(matcher)
    onAllNodes(matcher, useUnmergedTree = true)[0].performClick()
}

/** Va a «Música» por la barra inferior y abre [pestana] (Canciones, Popurrís o Conciertos). */
internal fun ComposeTestRule.abrirPestana(pestana: String) {
    tocar(hasText("Música"))
    tocar(hasText(pestana))
}
