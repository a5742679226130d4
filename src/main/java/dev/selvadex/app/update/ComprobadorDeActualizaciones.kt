package dev.selvadex.app.update

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Orquestador de una comprobación: descargar, interpretar y decidir.
 *
 * Aquí NO vive ninguna regla de validación: el metadato se lee y se juzga siempre a través
 * de [ContratoDeActualizacion]. El orquestador solo concatena los pasos y no supone que todos
 * funcionen: un fallo al descargar o al interpretar termina en [ResultadoDeComprobacion.Fallo].
 *
 * El endpoint se puede inyectar; por defecto apunta a [ENDPOINT_DE_METADATOS].
 */
class ComprobadorDeActualizaciones(
    private val fuente: FuenteDeMetadatos,
    val versionInstalada: VersionInstalada,
    private val endpoint: String = ENDPOINT_DE_METADATOS,
) {
    suspend fun comprobar(): ResultadoDeComprobacion {
        // Cualquier fallo de la descarga se convierte aquí en un Fallo.
        val cuerpo = try {
            fuente.descargar(endpoint)
        } catch (e: CancellationException) {
            // La cancelación pertenece a quien canceló: se propaga siempre.
            throw e
        } catch (e: Exception) {
            // A download that throws and one that returns null both end here as Fallo, so the body
            // below is never null.
            null
        } ?: return ResultadoDeComprobacion.Fallo

        // Un metadato que no se llegue a interpretar es un metadato inválido como cualquier otro.
        val metadato = try {
            ContratoDeActualizacion.interpretar(cuerpo, versionInstalada)
        } catch (e: CancellationException) {
            // La cancelación pertenece a quien canceló: se propaga siempre.
            throw e
        } catch (e: Exception) {
            // Any unexpected parse exception becomes Invalido, so it is logged and judged like any
            // other rejected metadata, which ends in Fallo.
            Metadato.Invalido("el metadato no se pudo interpretar")
        }
        if (metadato is Metadato.Invalido) {
            // Only rejected metadata is logged. SinAviso is a normal outcome and is not logged.
            Log.w("Actualizaciones", "el metadato se rechaza: ${metadato.motivo}")
        }
        return ContratoDeActualizacion.decidir(metadato, versionInstalada)
    }
}
