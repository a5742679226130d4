package dev.selvadex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * Arranque de la app con Robolectric como anfitrión (no es una prueba: `mvn test` no la corre).
 * Hace la parte de Android y nada más: crea MainActivity, con el `.oby` de `-Doby=ruta` como su
 * intent VIEW si se da, la deja dibujar e imprime los textos que muestra la pantalla.
 *
 * `mvn -B test -Dtest=Arranque [-Doby=/ruta/al/archivo.oby]`
 */
@RunWith(AndroidJUnit4::class)
class Arranque {

    @Test
    fun arrancar() {
        val oby = System.getProperty("oby")?.takeIf { it.isNotBlank() }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (oby != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(oby).absoluteFile)
        }
        // Como la pantalla de un aparato, dibuja un cuadro cada 16 ms y no más deprisa.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val actividad = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Deja correr el dibujo y las cargas en segundo plano hasta que la pantalla se asienta.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(20)
        }
        val raiz = raizDeCompose(actividad.window.decorView)
            ?: error("MainActivity no muestra contenido de Compose")
        println("== SelvaDex: textos en pantalla")
        textos(raiz.semanticsOwner.unmergedRootSemanticsNode).forEach { println(it) }
    }

    private fun raizDeCompose(vista: View): RootForTest? = when (vista) {
        is RootForTest -> vista
        is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { raizDeCompose(vista.getChildAt(it)) }
        else -> null
    }

    private fun textos(nodo: SemanticsNode): List<String> =
        (nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            nodo.children.flatMap { textos(it) }
}
