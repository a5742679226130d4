/*
 * Runs ComprobadorDeActualizaciones against a JSON release description served by a fake
 * FuenteDeMetadatos, with the installed build fixed at versionCode 4. A higher published
 * versionCode yields Disponible with the APK link, and an equal one yields AlDia. A description
 * that does not parse yields Fallo.
 */
package dev.selvadex.app.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** An update check judged by the release description the server publishes. */
@RunWith(AndroidJUnit4::class)
class ContratoDeActualizacionTest {

    /**
     * The description repeats this value, uppercased, as its signingCertSha256.
     */
    private val certificado = "ab".repeat(32)

    private val instalada = VersionInstalada(
        appId = "dev.selvadex",
        versionCode = 4,
        versionName = "1.0.4",
        certificadoSha256 = certificado,
        apiDeAndroid = 35,
    )

    /**
     * versionName also forms the APK file name inside the url, so the link expected in
     * aNewerReleaseIsOffered follows from the 1.0.5 passed in.
     */
    private fun descripcion(versionCode: Int, versionName: String) = """
        {
          "schemaVersion": 1,
          "appId": "dev.selvadex",
          "distribution": { "state": "web-only" },
          "latest": {
            "versionCode": $versionCode,
            "versionName": "$versionName",
            "minSdk": 26,
            "apk": {
              "url": "https://$HOST_DE_DISTRIBUCION/descargas/selvadex/selvadex-$versionName.apk",
              "sha256": "${"0f".repeat(32)}",
              "sizeBytes": 12345678,
              "signingCertSha256": "${certificado.uppercase()}"
            }
          }
        }
    """.trimIndent()

    /** The server's answer, as the network source would hand it over. */
    private fun comprobar(cuerpo: String): ResultadoDeComprobacion = runBlocking {
        // The fake answers with the body only when asked for ENDPOINT_DE_METADATOS and gives null
        // for any other URL, so the checker has to request exactly that endpoint.
        val fuente = object : FuenteDeMetadatos {
            override suspend fun descargar(url: String): String? = cuerpo.takeIf { url == ENDPOINT_DE_METADATOS }
        }
        ComprobadorDeActualizaciones(fuente, instalada).comprobar()
    }

    @Test
    fun aNewerReleaseIsOffered() {
        val resultado = comprobar(descripcion(5, "1.0.5"))

        val publicada = (resultado as ResultadoDeComprobacion.Disponible).publicada
        assertEquals(5, publicada.versionCode)
        assertEquals("1.0.5", publicada.versionName)
        assertEquals("https://$HOST_DE_DISTRIBUCION/descargas/selvadex/selvadex-1.0.5.apk", publicada.enlaceDeDescarga)
    }

    @Test
    fun theInstalledReleaseIsUpToDate() {
        assertEquals(ResultadoDeComprobacion.AlDia(4, "1.0.4"), comprobar(descripcion(4, "1.0.4")))
    }

    @Test
    fun aMalformedDescriptionFails() {
        // trimIndent leaves the closing brace as the last character, so dropLast(1) removes it and
        // the JSON is left unterminated.
        assertEquals(ResultadoDeComprobacion.Fallo, comprobar(descripcion(5, "1.0.5").dropLast(1)))
    }
}
