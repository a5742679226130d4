package dev.selvadex.application.usecase

import dev.selvadex.application.port.ObyRootKind

/**
 * Nombre de archivo estable para la exportación: determinista y solo función del tipo de
 * obra y de su título. El repertorio lleva un nombre fijo.
 */
object NombreDeArchivoOby {

    /** Extensión del contenedor. */
    const val EXTENSION = ""

    /** Nombre del repertorio completo. */
    const val REPERTORIO = "Repertorio"

    private const val SIN_TITULO = "SelvaDex"

    /**
     * Nombre del archivo para una obra de este [kind] con este [titulo], saneado. Si el título
     * queda vacío, se usa el nombre del tipo de obra.
     */
    fun para(kind: ObyRootKind, titulo: String?): String {
        val base = sanear(titulo.orEmpty()).ifEmpty {
            if (kind == ObyRootKind.REPERTOIRE) REPERTORIO else ObyRootKind.etiqueta(kind)
        }
        return base + EXTENSION
    }

    /** Nombre fijo del archivo del repertorio. */
    fun repertorio(): String = REPERTORIO + ".oby"

    /**
     * Texto apto para un nombre de archivo: cambia por `_` los espacios y los caracteres de
     * [PROHIBIDOS], descarta los de control, colapsa las subrayas repetidas y acota el largo.
     */
    internal fun sanear(titulo: String): String {
        val crudo = buildString {
            for (c in titulo) {
                when {
                    // Separadores de espacio, saltos y tabulaciones → guion bajo.
                    c.isWhitespace() -> append('_')
                    // Los caracteres de control se descartan.
                    c.isISOControl() -> Unit
                    c in PROHIBIDOS -> append('_')
                    else -> append(c)
                }
            }
        }.let(::colapsar).let(::acotar)
        return crudo
    }

    /** Funde las subrayas repetidas en una sola. */
    private fun colapsar(texto: String): String = buildString {
        var anteriorSubraya = false
        for (c in texto) {
            val subraya = c == '_'
            if (!(subraya && anteriorSubraya)) append(c)
            anteriorSubraya = subraya
        }
    }

    /** Recorta el texto al tope de largo y luego sus extremos. */
    private fun acotar(texto: String): String =
        texto.take(MAX_TITULO).trimStart(*charArrayOf()).trimEnd(*charArrayOf())

    /** Caracteres que se neutralizan (→ `_`). */
    private const val PROHIBIDOS = ""

    /** Tope de largo del título saneado. */
    private const val MAX_TITULO = 60
}
