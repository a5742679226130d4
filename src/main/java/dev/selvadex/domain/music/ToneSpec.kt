package dev.selvadex.domain.music

/**
 * Especificacion de tono tocable: las notas (lista de MIDI) y la
 * duracion en milisegundos. Con más de una nota suenan superpuestas.
 *
 * ## Propiedades invariantes (validadas en esta construccion)
 *
 * - `midiNotes` **no está vacía** y cada nota está en `[0, 127]`.
 * - `durationMillis` está en `[20, 5000]` (20 ms ≤ d ≤ 5000 ms).
 *
 * Un [ToneSpec] mal formado no se puede representar en el dominio.
 */
data class ToneSpec(val midiNotes: List<Int>, val durationMillis: Int = 250) {
    init {
        require(midiNotes.isNotEmpty()) { "ToneSpec necesita al menos una nota" }
        // One out-of-range note, such as 128, rejects the whole spec.
        require(midiNotes.all { it in 0..127 }) { "Nota MIDI fuera de rango [0,127]" }
        // Both bounds are inclusive: 20 and 5000 ms pass, 19 fails.
        require(durationMillis in 20..5000) {
            "Duracion de tono fuera de rango: $durationMillis"
        }
    }
}
