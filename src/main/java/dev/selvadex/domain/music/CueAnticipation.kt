package dev.selvadex.domain.music

/** Cuánta anticipación tiene un Cue (a cuántos compases de su destino empieza a mostrarse).
 * Default: 2. Tope: [MAX_ANTICIPATION_MEASURES].
 */
@JvmInline
value class CueAnticipation(val measures: Int) {
    init {
        // Valid range is 0 to 8 measures inclusive. 0 means the Cue starts showing at its
        // destination itself.
        require(measures >= 0) { "La anticipacion no puede ser negativa: $measures" }
        require(measures <= MAX_ANTICIPATION_MEASURES) {
            "Anticipacion excesiva: $measures compases (maximo $MAX_ANTICIPATION_MEASURES)"
        }
    }
    companion object {
        val DEFAULT = CueAnticipation(2)
        // Tope de la anticipación en compases.
        const val MAX_ANTICIPATION_MEASURES = 8
    }
}
