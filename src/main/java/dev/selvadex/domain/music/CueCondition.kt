package dev.selvadex.domain.music

sealed interface CueCondition {
    /** Cada vez que entra el destino. */
    data object Always : CueCondition
    /** Solo en la ida. */
    data object OnFirstPass : CueCondition
    /** Solo en el regreso. */
    data object OnRepeat : CueCondition
    /** En una lista de índices de ocurrencia (0-based). 0=ida, 1=1er regreso… */
    data class OnOccurrenceIndex(val indices: Set<Int>) : CueCondition {
        init {
            // The set is never empty. Index 0 is the first pass and 1 the first repeat, and a Set
            // cannot hold the same index twice.
            require(indices.isNotEmpty()) { "OnOccurrenceIndex necesita al menos un indice" }
            require(indices.all { it >= 0 }) { "Los indices de ocurrencia no pueden ser negativos" }
        }
    }
    /** Solo en la ÚLTIMA ocurrencia del destino entero. */
    data object OnLastPass : CueCondition
}
