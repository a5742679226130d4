package dev.selvadex.domain.music

// === Catálogo de sufijos (curado) ===

/**
 * Los sufijos más frecuentes en música popular real, ordenados por frecuencia.
 */
private val SUFIJOS_POR_FRECUENCIA = listOf(
    // Calidades básicas.
    "", "m", "7", "maj7", "add9", "sus4", "6", "m7", "sus2", "9", "dim", "aug",
    // Extensiones y alteraciones.
    "m7b5", "5", "maj9", "7sus4", "7b9", "7#9", "m9", "maj7#11", "13", "b13", "add11", "6/9", "#11",
    "no3",
)

/** Sufijos que parsean y vuelven a formatearse exactos. Calculado al primer uso. */
private val SUFIJOS_VALIDOS by lazy {
    // Keep only suffixes whose chord on C parses and formats back to the same text. For the empty
    // suffix that is "C" → "C". A suffix that ChordSymbol rewrites is dropped, so suggestions
    // never offer it.
    SUFIJOS_POR_FRECUENCIA.filter { s ->
        val e = "C$s"
        ChordSymbol.parseOrNull(e)?.format() == e
    }
}

/** Raíces más usadas, para mostrar algo útil ante el texto vacío. */
private val RAICES_RAPIDAS = listOf("C", "D", "E", "F", "G", "A", "B")

/**
 * Entradas no harmónicas que SÍ son legítimas aunque no parseen como acorde: marcas de compás
 * y símbolos de estado.
 */
private val TEXTO_LIBRE_LEGITIMO =
    setOf("N.C.", "NC", "N.C", "SOLO", "%", "—", "-", "?")

// === Tokenización ===

/**
 * Parte un texto tipeado en su raíz canónica (con `#`/`b` tras la letra) y su sufijo crudo.
 *
 * Tolera transformación parcial: "bmaj7" es raíz B + sufijo "maj7" (split sin validar el
 * sufijo). Lo que se pueda convertir a raíz se convierte; el resto es sufijo.
 */
fun obyChordSplit(text: String): Pair<String?, String> {
    // Spaces inside the text are removed too, so "C maj7" splits like "Cmaj7".
    val t = text.trim().replace(" ", "")
    // A null root marks non-chord text. A lowercase first letter is accepted.
    if (t.isEmpty() || t[0].uppercaseChar() !in "ABCDEFG") return null to ""
    var i = 1
    // Consumes up to two accidentals: "C###" gives root "C##" and suffix "#". Any 'b' right after
    // the letter is read as a flat.
    while (i < t.length && (t[i] == '#' || t[i] == 'b') && i <= 2) i++
    val root = t.substring(0, i).let { it[0].uppercaseChar().toString() + it.drop(1) }
    return root to t.substring(i)
}

/** ¿Es [raiz] una raíz de acorde válida? */
private fun isBienFormadaLaRaiz(raiz: String?): Boolean =
    raiz != null && ChordSymbol.isValidRoot(raiz)

/**
 * El sufijo arranca con una alteración (`#`/`b`) pero NO es un sufijo reconocido: error real
 * (`C#x`, `Botro`).
 */
private fun elSufijoEmpiezaPorAlteracion(sufijo: String) =
    sufijo.isNotEmpty() && (sufijo[0] == '#' || sufijo[0] == 'b') && sufijo !in SUFIJOS_VALIDOS

/**
 * ¿Es lo tipeado una entrada válida en modo acorde? Acepta: acorde válido
 * (cualquier sufijo parseable) / raíz A–G bien formada con sufijo que no empiece por una
 * alteración inválida / marca legítima (N.C., SOLO, %). Rechaza texto libre real.
 */
fun isObyChordText(text: String): Boolean {
    val t = text.trim()
    if (t.isEmpty()) return false
    // Markers match case-insensitively, so "solo" and "nc" pass.
    if (t.uppercase() in TEXTO_LIBRE_LEGITIMO) return true
    // Enfoque estructural: parseo y cobertura de paréntesis. El formato de vuelta no es filtro
    // (alias de entrada son válidos). Paréntesis desbalanceados son error.
    if (t.count { it == '(' } != t.count { it == ')' }) return false
    if (ChordSymbol.parseOrNull(t) != null) return true
    val (root, suffixRaw) = obyChordSplit(t)
    // Fallback accepts a valid root with any suffix unless the suffix starts with '#' or 'b' and
    // is not in the catalogue.
    if (!isBienFormadaLaRaiz(root)) return false
    return !elSufijoEmpiezaPorAlteracion(suffixRaw)
}

// === Sugerencias del teclado en vivo ===

private fun esCanonico(text: String): Boolean =
    ChordSymbol.parseOrNull(text)?.format() == text

/**
 * Sugerencias que muestra el teclado de acordes en vivo. [songChords] son los acordes canónicos
 * ya usados en la canción; [recent], los tipeados en la sesión actual.
 *
 * - Texto vacío → los acordes de la canción + recientes + raíces rápidas.
 * - Raíz + prefijo de sufijo → sufijos que empiezan por el prefijo y luego los que lo contienen.
 * - Raíz sola → todos los sufijos de esa raíz ("C#" → calidades de C#).
 * - Sufijo arranca con alteración inválida (`C#x`) → nada (error visible, no sugerir).
 * - Acordes de la canción con la misma raíz antes que los sufijos del catálogo.
 *
 * Toda sugerencia es canónica: nunca se ofrece lo que la normalización rompe.
 */
fun obyChordSuggestions(
    text: String,
    songChords: List<String> = emptyList(),
    recent: List<String> = emptyList(),
    limit: Int = 8,
): List<String> {
    val t = text.trim().replace(" ", "")
    val (root, suffix) = obyChordSplit(t)
    // This must come before the null-root check, because empty text also splits to a null root.
    // Song chords come first, and duplicates are dropped.
    if (t.isEmpty()) return (songChords + recent + RAICES_RAPIDAS).distinct().take(limit)
    if (root == null) return emptyList()
    if (elSufijoEmpiezaPorAlteracion(suffix)) return emptyList()

    // Insertion order sets priority, and repeated candidates are added only once.
    val out = LinkedHashSet<String>()
    // 1) Lo que el usuario ya tipeó, si es canónico (al tipear "C7" se ofrece "C7").
    if (esCanonico(t)) out += t
    // 2) Forma canónica exacta del parse (minúsculas → canónico: "c7" → "C7").
    ChordSymbol.parseOrNull(t)?.format()?.takeIf { esCanonico(it) }?.let { out += it }
    // 3) Acordes de la canción con la misma raíz.
    (songChords + recent).forEach { c ->
        if (obyChordSplit(c).first.equals(root, ignoreCase = true) && esCanonico(c)) out += c
    }
    // 4) Sufijos de la raíz: primero por prefijo, luego los que contienen [suffix].
    //    Raíz sola → todos los sufijos ("C").
    SUFIJOS_VALIDOS.filter { suffix.isEmpty() || it.startsWith(suffix) }.forEach { out += "$root$it" }
    // With "C9", the prefix pass adds "C9" and this pass then adds "Cadd9", "Cmaj9", "C7b9" and
    // others.
    if (suffix.isNotEmpty()) SUFIJOS_VALIDOS.filter { suffix in it }.forEach { out += "$root$it" }
    // Catalogue suffixes were checked on C only, so each candidate is checked again with the typed
    // root. The limit is applied after that filter.
    return out.filter { esCanonico(it) }.take(limit)
}
