package dev.selvadex.network.session

import java.util.concurrent.ConcurrentHashMap

/**
 * La cuenta de los fallos seguidos de escritura a cada músico.
 *
 * Al llegar a [fallosParaPerder] fallos seguidos el músico se da por perdido.
 */
class WriteFailurePolicy(private val fallosParaPerder: Int = FALLOS_PARA_PERDER) {

    /**
     * compute is atomic per key, so concurrent failures for one device each add exactly one.
     */
    private val rachas = ConcurrentHashMap<String, Int>()

    init {
        // A value of 1 loses the musician on the first failure.
        require(fallosParaPerder >= 1) {
            "Hacen falta al menos un fallo para perder a un musico, y se pidio $fallosParaPerder"
        }
    }

    /** Apunta un fallo a [deviceId] y dice si ya amerita perderlo. */
    fun registrarFallo(deviceId: String): WriteFailureDecision =
        if ((rachas.compute(deviceId) { _, racha -> (racha ?: 0) + 1 } ?: 1) >= fallosParaPerder) {
            // With the default of 3, failures one and two retry and the third loses the musician.
            // Later failures keep losing until a success or olvidar clears the count.
            WriteFailureDecision.PERDER_MUSICO
        } else {
            WriteFailureDecision.REINTENTAR
        }

    /** Una escritura que sí salió borra la racha; devuelve si había una. */
    fun registrarExito(deviceId: String): Boolean = rachas.remove(deviceId) != null

    /** Fallos seguidos que se le atribuyen a [deviceId]. */
    fun racha(deviceId: String): Int = rachas[deviceId] ?: 0

    /** Olvida la racha de un músico. */
    fun olvidar(deviceId: String) {
        rachas.remove(deviceId)
    }

    /** Olvida todas las rachas. */
    fun olvidarTodos() = rachas.clear()

    companion object {
        /**
         * Tres fallos seguidos y se va.
         */
        const val FALLOS_PARA_PERDER = 3
    }
}
