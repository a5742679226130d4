package dev.selvadex.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Regla que deja la app instalada con el primer arranque hecho y el repertorio que siembra
 * [sembrar] (con los casos de uso del propio [AppContainer]) antes de que arranque MainActivity.
 * Va antes de la regla de Compose: `@get:Rule(order = 0)`.
 */
class AppSembrada(private val sembrar: suspend AppContainer.() -> Unit = {}) : ExternalResource() {
    override fun before() {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        try {
            container.localPreferences.markFirstLaunchDone()
            runBlocking { container.sembrar() }
        } finally {
            container.close()
        }
    }
}
