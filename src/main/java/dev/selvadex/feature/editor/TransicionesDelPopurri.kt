package dev.selvadex.feature.editor

import dev.selvadex.domain.music.Transition
import dev.selvadex.ui.Glifo

/**
 * Transiciones que se ofrecen desde el editor de sección.
 */
object TransicionesDelPopurri {

    /** Una transición ofrecida, con su texto y su glifo. */
    data class Salida(
        val transition: Transition,
        val texto: String,
        val glifo: Glifo,
    )

    val ofrecidas: List<Salida> = listOf(
        Salida(Transition.Direct, "Directa: sin pausa", Glifo.SIGUIENTE),
        Salida(Transition.Manual, "Manual: la música espera al director", Glifo.CUENTA),
    )

    /**
     * Recomputed from ofrecidas on every access, so seOfrece checks against exactly the list
     * above, with a linear scan each time.
     */
    val valoresOfrecidos: List<Transition>
        get() = ofrecidas.map { it.transition }

    fun seOfrece(transition: Transition): Boolean = transition in valoresOfrecidos
}
