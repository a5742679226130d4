/*
 * Models a key as a pitch class plus mode, printed as the root label with "m" for minor and parsed
 * back from that form.
 */
package dev.selvadex.domain.music

data class Key(val root: PitchClass, val mode: Mode) {
    override fun toString(): String =
        root.label + if (mode == Mode.MINOR) "m" else ""

    companion object {
        val DEFAULT = Key(PitchClass.C, Mode.MAJOR)

        fun parseOrNull(text: String): Key? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            // A trailing "m" or "M" marks minor only after a root: "Am" gives A minor, while a
            // lone "m" is tried as a root label.
            val isMinor = trimmed.endsWith("m", ignoreCase = true) && trimmed.length > 1
            val rootPart = if (isMinor) trimmed.dropLast(1) else trimmed
            val root = PitchClass.fromLabelOrNull(rootPart) ?: return null
            return Key(root, if (isMinor) Mode.MINOR else Mode.MAJOR)
        }
    }
}
