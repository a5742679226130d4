/*
 * Lists the kinds of root entity in an .oby bundle or package, each with a Spanish display label.
 */
package dev.selvadex.application.port

public enum class ObyRootKind {
    SONG,
    MEDLEY,
    CONCERT,
    REPERTOIRE,
    ;

    public companion object {
        /**
         * The when is exhaustive, so a new constant won't compile until it gets a label.
         */
        public fun etiqueta(kind: ObyRootKind): String =
            when (kind) {
                SONG -> "Canción"
                MEDLEY -> "Popurrí"
                CONCERT -> "Concierto"
                REPERTOIRE -> "Repertorio"
            }
    }
}
