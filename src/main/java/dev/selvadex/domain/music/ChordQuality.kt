package dev.selvadex.domain.music

/**
 * La calidad de un acorde: el sufijo que se escribe justo despues de la raiz
 * y su nombre legible.
 *
 * - [MAJOR] mayor (sufijo vacio), [MINOR] menor, [DIMINISHED] disminuido, [AUGMENTED] aumentado.
 * - [POWER] quinta sola (sufijo "5").
 * - [SUS2] / [SUS4] suspendidos (writesAfterSeventh).
 *
 * Sus alias de lectura ("min"/"-", "dim", "+"/"aug", "o", "sus") van en
 * [READ_ALIASES], los mas largos primero.
 */
enum class ChordQuality(
  /** Sufijo que se escribe despues de la raiz. */
  val suffix: String,
  /** Nombre legible de la calidad. */
  val label: String,
) {
  MAJOR("", "Mayor"),
  MINOR("m", "Menor"),
  DIMINISHED("dim", "Disminuido"),
  AUGMENTED("aug", "Aumentado"),
  SUS2("sus2", "Suspendido 2"),
  SUS4("sus4", "Suspendido 4"),
  POWER("5", "Quinta");

  /** true para las sus: su sufijo se escribe despues de la septima. */
  val writesAfterSeventh: Boolean get() = this == SUS2 || this == SUS4

  /**
   * Order matters because longer aliases come first. A first-match prefix read of "Csus2" takes
   * sus2 rather than "sus" with a stray "2", and "min" is tried before "m".
   */
  companion object {
    /**
     * Alias de lectura. Orden: alias mas largo primero, para que "min" no deje
     * un "m" colgado al leer "Cmin7".
     */
    val READ_ALIASES: List<Pair<String, ChordQuality>> = listOf(
      "min" to MINOR, "dim" to DIMINISHED, "aug" to AUGMENTED,
      "sus2" to SUS2, "sus4" to SUS4, "sus" to SUS4, // "sus" pelado = sus4
      "-" to MINOR, "m" to MINOR,
      "+" to AUGMENTED, "o" to DIMINISHED,
      "5" to POWER,
    )
  }
}
