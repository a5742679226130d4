package dev.selvadex.app

import ServidorDePublicacion
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.app.update.CadenciaDeComprobacion
import dev.selvadex.app.update.ComprobadorDeActualizaciones
import dev.selvadex.app.update.FaseDeComprobacion
import dev.selvadex.app.update.FuenteHttpsDeMetadatos
import dev.selvadex.app.update.HOST_DE_DISTRIBUCION
import dev.selvadex.app.update.UpdateViewModel
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Trabajo 17: la comprobación de actualizaciones contra el sustituto del servidor de publicaciones
 * (stubs/ServidorDePublicacion), con la identidad del paquete instalado que lee AppContainer.
 */
@RunWith(AndroidJUnit4::class)
class ActualizacionJobTest {

    @get:Rule
    val carpeta = TemporaryFolder()

    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    private val firma = Signature("3082019a".repeat(16))
    private val huella = MessageDigest.getInstance("SHA-256").digest(firma.toByteArray())
        .joinToString("") { "%02x".format(it) }

    @Test
    fun laComprobacionLeeLaPublicacionDelServidorYRespetaSuCadencia() {
        // La parte del anfitrión: Android sabe con qué versión y con qué certificado se instaló.
        shadowOf(contexto.packageManager).getInternalMutablePackageInfo(contexto.packageName).apply {
            versionName = "1.0.4"
            longVersionCode = 4
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(firma)) }
        }
        val descripcion = carpeta.newFile("latest.json")
        val container = AppContainer(contexto)
        try {
            ServidorDePublicacion(descripcion.toPath(), 0).use { servidor ->
                val instalada = container.versionInstalada!!
                // Como lo arma UpdateViewModels, con el endpoint del comprobador en el sustituto.
                val abrirLaApp = {
                    UpdateViewModel(
                        comprobador = ComprobadorDeActualizaciones(FuenteHttpsDeMetadatos(), instalada, servidor.url()),
                        etiquetaInstalada = instalada.etiqueta,
                        memoria = container.memoriaDeComprobaciones,
                    )
                }

                descripcion.writeText(publicacion(5, "1.0.5"))
                val primera = abrirLaApp()
                primera.comprobarAutomaticamente()
                assertEquals(
                    FaseDeComprobacion.Disponible(
                        "1.0.5", 5, "https://$HOST_DE_DISTRIBUCION/descargas/selvadex/selvadex-1.0.5.apk",
                    ),
                    faseFinal(primera),
                )

                // Al volver a abrir la app antes de su hora, la comprobación automática no se hace.
                val segunda = abrirLaApp()
                segunda.comprobarAutomaticamente()
                assertEquals(FaseDeComprobacion.Inicial, segunda.state.value.fase)

                // A mano sí: la misma publicación que la instalada, una descripción rota, un error.
                descripcion.writeText(publicacion(4, "1.0.4"))
                segunda.buscar()
                assertEquals(FaseDeComprobacion.AlDia("1.0.4", 4), faseFinal(segunda))
                descripcion.writeText(publicacion(5, "1.0.5").dropLast(1))
                segunda.buscar()
                assertEquals(FaseDeComprobacion.Fallo, faseFinal(segunda))
                descripcion.delete()
                segunda.buscar()
                assertEquals(FaseDeComprobacion.Fallo, faseFinal(segunda))

                // Pasado el intervalo desde la última, la automática vuelve a comprobar.
                container.memoriaDeComprobaciones.guardarUltimaComprobacionMs(
                    System.currentTimeMillis() - CadenciaDeComprobacion.INTERVALO_ENTRE_COMPROBACIONES_MS,
                )
                descripcion.writeText(publicacion(5, "1.0.5"))
                val tercera = abrirLaApp()
                tercera.comprobarAutomaticamente()
                assertEquals("1.0.5", (faseFinal(tercera) as FaseDeComprobacion.Disponible).versionName)
            }
        } finally {
            container.close()
        }
    }

    /** La descripción de una publicación firmada con el certificado instalado. */
    private fun publicacion(versionCode: Int, versionName: String) = """
        {
          "schemaVersion": 1,
          "appId": "${contexto.packageName}",
          "latest": {
            "versionCode": $versionCode,
            "versionName": "$versionName",
            "apk": {
              "url": "https://$HOST_DE_DISTRIBUCION/descargas/selvadex/selvadex-$versionName.apk",
              "sha256": "${"0f".repeat(32)}",
              "sizeBytes": 12345678,
              "signingCertSha256": "$huella"
            }
          }
        }
    """.trimIndent()

    /** Deja correr el hilo principal mientras la descarga va por la red de verdad. */
    private fun faseFinal(modelo: UpdateViewModel): FaseDeComprobacion {
        repeat(500) {
            if (modelo.state.value.fase != FaseDeComprobacion.Comprobando) return modelo.state.value.fase
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("La comprobación no terminó")
    }
}
