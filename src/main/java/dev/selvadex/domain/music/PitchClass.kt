package dev.selvadex.domain.music

/**
 * Las doce notas, con la ortografia corta con sostenido (`C#`, `F#`…) como
 * etiqueta.
 */
enum class PitchClass(
    val label: String,
) {
    C("C"),
    C_SHARP("C#"),
    D("D"),
    D_SHARP("D#"),
    E("E"),
    F("F"),
    F_SHARP("F#"),
    G("G"),
    G_SHARP("G#"),
    A("A"),
    A_SHARP("A#"),
    B("B"),
    ;

    /**
     * Labels use only sharp spellings, so a flat name such as Db finds no match and gives null.
     */
    companion object {
        /**
         * Busca el [PitchClass] cuya etiqueta coincide con [label], ignorando
         * mayusculas/minusculas. Devuelve `null` si no hay coincidencia.
         */
        fun fromLabelOrNull(label: String): PitchClass? =
            PitchClass.entries.firstOrNull { it.label.equals(label, ignoreCase = true) }
    }
}
