@file:JvmName("SessionGatewayKt")

package dev.selvadex.app.session

import android.util.Log

/**
 * Same tag as the literal used in SessionGateway, so session logs filter together.
 */
private const val TAG_SESION = "ObyAudio"

/**
 * Prepara las guías de audio de la SESIÓN y, si eso funcionó, precalienta la
 * salida de audio. Los fallos se registran en el log y no interrumpen la
 * apertura del concierto.
 */
fun prepararGuiasDeSesion(deps: SessionDependencies) {
    // Prewarm runs whenever prepare doesn't throw, even when some cues are pending. If prepare
    // throws, prewarm is skipped.
    runCatching { deps.audio.prepare(deps.cueSamples) }.fold(
        onSuccess = { pendientes ->
            // La lista devuelta son las guías que no se pudieron preparar.
            if (pendientes.isEmpty()) {
                Log.i(TAG_SESION, "guia de audio: ${deps.cueSamples.size} preparadas")
            } else {
                Log.w(TAG_SESION, "guia de audio NO preparada para: ${pendientes.joinToString(", ")}")
            }
            // Y CALENTAR la ruta de audio AHORA, no en el primer play.
            runCatching { deps.audio.prewarm() }.onFailure {
                Log.w(TAG_SESION, "no se pudo pre-cebar el buffer: ${it.message}")
            }
        },
        onFailure = { Log.w(TAG_SESION, "la preparacion de guias fallo: ${it.message}") },
    )
}
