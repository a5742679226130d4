/*
 * Represents a chord symbol and converts between text and fields. parseOrNull reads the bass after
 * the last slash, then the root, an optional sus, the seventh and quality, bare tensions and
 * parenthesised groups; any leftover text yields null. format rebuilds canonical text from the
 * fields, and toString returns it. The constructor validates root and bass, so instances made with
 * copy are checked too.
 */
package dev.selvadex.domain.music

/**
 * Un acorde: raíz (con sostenidos/bemoles), calidad, séptima, tensiones y
 * bajo opcional.
 *
 * Forma canónica de render:
 *   [Root][quality suffix][seventh suffix][tensions][(paren tensions)][/bass]
 * La calidad va tras la séptima si [ChordQuality.writesAfterSeventh].
 */
data class ChordSymbol(
    val root: String,
    val quality: ChordQuality = ChordQuality.MAJOR,
    val seventh: ChordSeventh = ChordSeventh.NONE,
    val tensions: Set<ChordTension> = emptySet(),
    val bass: String? = null,
) {
    /**
     * An invalid root or bass throws IllegalArgumentException; parseOrNull checks both beforehand
     * so it can return null instead.
     */
    init {
        require(isValidRoot(root)) { "Raiz de acorde invalida: '$root'" }
        require(bass == null || isValidRoot(bass)) { "Bajo de acorde invalido: '$bass'" }
    }

    /** Render canónico (forma de impresión). */
    fun format(): String = buildString {
        append(root)
        // The quality suffix is written exactly once, before or after the seventh depending on
        // writesAfterSeventh.
        if (!quality.writesAfterSeventh) append(quality.suffix)
        append(seventh.suffix)
        if (quality.writesAfterSeventh) append(quality.suffix)
        // Tensiones sin paréntesis, luego las que requieren paréntesis.
        ChordTension.CANONICAL_ORDER.filter { it in tensions && !it.needsParentheses }
            .forEach { append(it.suffix) }
        // Tensions follow ChordTension declaration order, not input order: {FLAT_FIVE, NINE}
        // appends '9' then '(b5)', and several parenthesised ones are joined as '(b9,#11)'.
        val parens = ChordTension.CANONICAL_ORDER.filter { it in tensions && it.needsParentheses }
        if (parens.isNotEmpty()) append('(').also { sb ->
            parens.forEachIndexed { i, t -> if (i > 0) sb.append(','); sb.append(t.suffix) }
        }.append(')')
        // The bass always comes last after '/', which toChordEventColumns relies on when it splits
        // the text.
        if (bass != null) append('/').append(bass)
    }

    /** Texto legible para UI: raíz, calidad, séptima y bajo. */
    val displayLabel: String
        get() = buildString {
            // Tensions are omitted; seventh MINOR with bass E ends in ' septima menor, bajo en E'.
            append(root).append(' ').append(quality.label.lowercase())
            if (seventh != ChordSeventh.NONE) append(' ').append(seventh.label.lowercase())
            if (bass != null) append(", bajo en ").append(bass)
        }

    override fun toString(): String = format()

    companion object {
        /** Raíces seleccionables. */
        val SELECTABLE_ROOTS: List<String> = listOf(
            "C", "C#", "Db", "D", "D#", "Eb", "E", "F",
            "F#", "Gb", "G", "G#", "Ab", "A", "A#", "Bb", "B",
        )

        private const val NOTE_LETTERS = "ABCDEFG"
        private const val ACCIDENTALS = "#b"
        private const val MAX_ACCIDENTALS = 2

        /** Raíz válida: letra A–G (cualquier caso) + 0–2 accidentales uniformes. */
        fun isValidRoot(text: String): Boolean {
            if (text.isEmpty() || text.length > 3) return false
            if (text[0].uppercaseChar() !in NOTE_LETTERS) return false
            val accidentals = text.drop(1)
            if (accidentals.isEmpty()) return true
            // Allows one letter plus up to two identical accidentals: '##' and 'bb' pass, '#b'
            // fails.
            return accidentals.all { it in ACCIDENTALS } && accidentals.toSet().size == 1
        }

        private fun normalizeRootCase(root: String): String =
            if (root.isEmpty()) root else root[0].uppercaseChar() + root.drop(1)

        /**
         * Parsea un símbolo. Devuelve null si la raíz o el bajo no son válidos
         * o si queda texto sin reconocer.
         */
        fun parseOrNull(text: String): ChordSymbol? {
            val raw = text.trim().replace(" ", "")
            if (raw.isEmpty()) return null
            // Only the last slash splits off the bass; any earlier slash stays in main.
            val slash = raw.lastIndexOf('/')
            val main = if (slash >= 0) raw.substring(0, slash) else raw
            val bass = if (slash >= 0) raw.substring(slash + 1) else null
            if (bass != null && !isValidRoot(bass)) return null

            if (main.isEmpty()) return null
            var i = 1
            // Takes up to two accidentals after the letter: 'Bbb7' gives root 'Bbb', and 'Bbm'
            // gives 'Bb'. A 'b' right after the letter is always read as a flat at this step.
            while (i < main.length && main[i] in ACCIDENTALS && i <= MAX_ACCIDENTALS) i++
            val rootCandidate = main.substring(0, i)
            if (!isValidRoot(rootCandidate)) return null
            val root = normalizeRootCase(rootCandidate)
            var rest = main.substring(i)

            var quality = ChordQuality.MAJOR
            var seventh = ChordSeventh.NONE
            // Set once a sus or a quality has been read; after that consumeQuality refuses, so at
            // most one quality is accepted.
            var susHadXorY = false

            // Longer aliases are tried first so 'sus2' isn't split; a bare 'sus' means SUS4.
            fun consumeSus(): Boolean {
                for (alias in listOf("sus2", "sus4", "sus")) {
                    if (rest.startsWith(alias)) {
                        quality = if (alias == "sus2") ChordQuality.SUS2 else ChordQuality.SUS4
                        susHadXorY = true
                        rest = rest.removePrefix(alias)
                        return true
                    }
                }
                return false
            }
            // With sev true the minor seventh is skipped, so the loop only takes 'maj7' or 'M7';
            // once a seventh is set, no further seventh is read.
            fun consumeSeventh(sev: Boolean): Boolean {
                if (seventh != ChordSeventh.NONE) return false
                for (s in ChordSeventh.entries) {
                    if (sev && s == ChordSeventh.MINOR) continue
                    for (alias in s.readAliases) {
                        if (rest.startsWith(alias)) { seventh = s; rest = rest.removePrefix(alias); return true }
                    }
                }
                return false
            }
            fun consumeQuality(alreadyXored: Boolean): Boolean {
                if (susHadXorY) return false
                for ((alias, q) in ChordQuality.READ_ALIASES) {
                    // With alreadyXored true, only aliases mapping to SUS2 or SUS4 are tried.
                    if (alreadyXored && q != ChordQuality.SUS2 && q != ChordQuality.SUS4) continue
                    if (rest.startsWith(alias)) { quality = q; susHadXorY = true; rest = rest.removePrefix(alias); return true }
                }
                return false
            }

            // sus primero; luego séptima (sin la menor) y calidad en cualquier orden,
            // hasta 4 pasadas; después el "7" suelto.
            consumeSus()
            var pass = 0
            var progressed = true
            // Each pass removes at most one seventh or one quality, and the loop stops on the
            // first pass that consumes nothing.
            while (progressed && pass < 4) {
                pass++
                progressed = consumeSeventh(sev = true) || consumeQuality(alreadyXored = false)
            }
            // A bare '7' is read only after the quality passes, and only when no major seventh was
            // found.
            if (seventh == ChordSeventh.NONE && rest.startsWith("7")) {
                seventh = ChordSeventh.MINOR
                rest = rest.removePrefix("7")
            }
            if (!susHadXorY) consumeQuality(alreadyXored = true)

            // —— Tensiones ('add9' antes que '9', '#9' antes que '9', etc.) —————————
            val tensions = mutableSetOf<ChordTension>()
            // Greedy prefix match in READ_ALIASES order: 'b9#11' yields FLAT_NINE then ELEVEN.
            // Repeats collapse in the set, and the first unmatched character stops the scan.
            scan@ while (rest.isNotEmpty()) {
                for ((alias, ext) in ChordTension.READ_ALIASES) {
                    if (rest.startsWith(alias)) {
                        tensions += ext
                        rest = rest.removePrefix(alias)
                        continue@scan
                    }
                }
                break
            }

            // Tensiones entre paréntesis: "C(9,11)" → tensions {NINE, ELEVEN}.
            while (rest.startsWith("(")) {
                // An unclosed '(' or an empty '()' rejects the symbol.
                val close = rest.indexOf(')')
                if (close < 0) return null
                var inner = rest.substring(1, close)
                if (inner.isEmpty()) return null
                // A comma after each tension is skipped: '9,11' reads NINE, drops ',', then reads
                // ELEVEN; unmatched text ends the loop.
                scanInner@ while (inner.isNotEmpty()) {
                    var matched = false
                    for ((alias, ext) in ChordTension.READ_ALIASES) {
                        if (inner.startsWith(alias)) {
                            tensions += ext
                            inner = inner.removePrefix(alias)
                            matched = true
                            break
                        }
                    }
                    if (inner.startsWith(",")) inner = inner.removePrefix(",")
                    if (!matched) break@scanInner
                }
                // Texto no reconocido dentro del paréntesis.
                if (inner.isNotEmpty()) return null
                rest = rest.substring(close + 1)
            }

            // Any unconsumed text, such as an unknown quality, rejects the symbol.
            if (rest.isNotEmpty()) return null

            return ChordSymbol(root, quality, seventh, tensions, bass)
        }

        fun parse(text: String): ChordSymbol =
            parseOrNull(text) ?: throw IllegalArgumentException("Simbolo de acorde no reconocido: '$text'")
    }
}
