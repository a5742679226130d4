/*
 * Lists chord tensions with their printed suffix, UI label and whether format wraps them in
 * parentheses. Declaration order is the order in which format prints them; READ_ALIASES is the
 * prefix table that parseOrNull scans, with the first match winning.
 */
package dev.selvadex.domain.music

/** Tensiones del acorde. */
enum class ChordTension(val suffix: String, val label: String, val needsParentheses: Boolean) {
    SIXTH("6", "Sexta", false),
    FLAT_FIVE("b5", "Quinta bemol", true),
    SHARP_FIVE("#5", "Quinta sostenido", true),
    ADD_NINE("add9", "Novena anadida", false),
    FLAT_NINE("b9", "Novena bemol", true),
    NINE("9", "Novena", false),
    SHARP_NINE("#9", "Novena sostenido", true),
    ADD_ELEVEN("add11", "Onceava anadida", false),
    /**
     * ELEVEN prints as '#11', yet both '#11' and '11' read back to it, so '11' is re-rendered as
     * '(#11)'.
     */
    ELEVEN("#11", "Onceava sostenido", true),
    FLAT_THIRTEEN("b13", "Trecena bemol", true),
    THIRTEEN("13", "Trecena", false),
    NO_THIRD("no3", "Sin tercera", false);

    companion object {
        /** Orden canónico del render: el de declaración. */
        val CANONICAL_ORDER: List<ChordTension> = entries.toList()

        /** Orden de lectura: los alias más largos antes que los que contienen (add9 antes que 9). */
        val READ_ALIASES: List<Pair<String, ChordTension>> = listOf(
            "add9" to ADD_NINE,
            "add11" to ADD_ELEVEN,
            "b13" to FLAT_THIRTEEN,
            "b9" to FLAT_NINE,
            "#9" to SHARP_NINE,
            "#11" to ELEVEN,
            "b5" to FLAT_FIVE,
            "#5" to SHARP_FIVE,
            "no3" to NO_THIRD,
            "13" to THIRTEEN,
            "11" to ELEVEN,
            "9" to NINE,
            "6" to SIXTH,
        )
    }
}
