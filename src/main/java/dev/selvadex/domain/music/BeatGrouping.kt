package dev.selvadex.domain.music

/**
 * Como se divide un compas en pulsos y cuantos clicks produce cada uno.
 *
 * Acento y color se calculan por POSICION dentro del compas, no por indice de subdivision.
 *
 * @param mtuPerMeasure MTU que dura el compas segun su [MeasureStructure].
 * @param pulseMtu Duracion de cada pulso, en unidades de click.
 * @param pulseCount Cuantos pulsos tiene el compas.
 * @param clicksPerPulse Clicks que produce cada pulso.
 * @param clickMtu Distancia entre clicks, en MTU.
 * @param isCompound Si la agrupacion proviene de un compas compuesto.
 * @param isExact False cuando la subdivision no coincide con la agrupacion (caso de degradacion).
 * @param unidadesDeClickPorMtu Cuantas unidades enteras de click representa un MTU. Por defecto 1.
 */
data class BeatGrouping(
  val mtuPerMeasure: kotlin.Int,
  val pulseMtu: kotlin.Int,
  val pulseCount: kotlin.Int,
  val clicksPerPulse: kotlin.Int,
  val clickMtu: kotlin.Int,
  val isCompound: kotlin.Boolean,
  val isExact: kotlin.Boolean,
  val unidadesDeClickPorMtu: kotlin.Int = 1,
) {
  /**
   * Only mtuPerMeasure may be zero (an empty measure). Every other field is at least 1, so the
   * divisions and modulos below never divide by zero.
   */
  init {
    require(mtuPerMeasure >= 0) { "mtuPerMeasure negativo: $mtuPerMeasure" }
    require(pulseMtu >= 1) { "pulseMtu debe ser >= 1: $pulseMtu" }
    require(pulseCount >= 1) { "pulseCount debe ser >= 1: $pulseCount" }
    require(clicksPerPulse >= 1) { "clicksPerPulse debe ser >= 1: $clicksPerPulse" }
    require(clickMtu >= 1) { "clickMtu debe ser >= 1: $clickMtu" }
    require(unidadesDeClickPorMtu >= 1) { "unidadesDeClickPorMtu debe ser >= 1: $unidadesDeClickPorMtu" }
  }

  /** Duracion del compas en unidades de click. */
  val unidadesDelCompas: kotlin.Int get() = mtuPerMeasure * unidadesDeClickPorMtu

  /** Duracion de cada pulso, en la misma unidad que los offsets de [accentEnUnidad]. */
  val pulsoEnUnidades: kotlin.Int get() = pulseMtu

  /**
   * Unidades entre dos clicks consecutivos: el pulso entero en un compuesto inexacto,
   * [clickMtu] llevado a unidades de click en el resto.
   */
  val unidadesEntreClicks: kotlin.Int
    get() = if (isCompound && !isExact) pulsoEnUnidades else clickMtu * unidadesDeClickPorMtu

  /**
   * Cuantos clicks describen el compas completo: 0 si el compas esta vacio, [pulseCount] en un
   * compuesto inexacto y [mtuPerMeasure] / [clickMtu] en el resto.
   */
  val clickCount: kotlin.Int
    get() = when {
      mtuPerMeasure == 0 -> 0
      // An inexact compound measure clicks once per pulse, which matches unidadesEntreClicks being
      // the whole pulse.
      isCompound && !isExact -> pulseCount
      else -> mtuPerMeasure / clickMtu
    }

  /**
   * Acento de la nota que cae en [mtuInMeasure] (offset dentro del compas).
   * Fuera del compas devuelve [ClickAccent.NONE].
   */
  fun accentAt(mtuInMeasure: kotlin.Int): ClickAccent =
    if (mtuInMeasure !in 0 until mtuPerMeasure) ClickAccent.NONE
    else accentEnUnidad(mtuInMeasure * unidadesDeClickPorMtu)

  /**
   * Acento de la nota que cae en el offset [unidad], en unidades de click: NONE si no cae en un
   * click o sale del compas, SUB entre pulsos, DOWNBEAT en la unidad 0 y PULSE en los demas
   * inicios de pulso.
   */
  fun accentEnUnidad(unidad: kotlin.Int): ClickAccent {
    if (unidad !in 0 until unidadesDelCompas) return ClickAccent.NONE
    // Positions between clicks get no accent. For example, an exact compound measure of 6 units
    // with 3-unit pulses and 1-unit clicks gives: 0 DOWNBEAT, 1 and 2 SUB, 3 PULSE, 4 and 5 SUB.
    if (unidad % unidadesEntreClicks != 0) return ClickAccent.NONE
    return when {
      unidad % pulsoEnUnidades != 0 -> ClickAccent.SUB
      unidad == 0 -> ClickAccent.DOWNBEAT
      else -> ClickAccent.PULSE
    }
  }

  /** Indice del pulso que contiene la posicion (con clamp al ultimo pulso). */
  fun pulseAt(mtuInMeasure: kotlin.Int): kotlin.Int =
    if (pulsoEnUnidades <= 0) 0
    else (mtuInMeasure * unidadesDeClickPorMtu / pulsoEnUnidades).coerceIn(0, (pulseCount - 1).coerceAtLeast(0))

  companion object {
    /** Agrupacion completa de [structure] (firma + subdivision). */
    fun of(structure: MeasureStructure): BeatGrouping =
      of(structure.timeSignature, structure.subdivisions)

    /**
     * Agrupacion de la firma [signature] con [subdivisions] clicks por negra.
     *
     * - Compuesto: un pulso por cada tres unidades del numerador; si el compas no se parte en
     *   pulsos enteros "isExact" queda en false.
     * - Simple: pulsos iguales cuando la subdivision divide limpio el compas.
     * - Resto: agrupacion de degradacion.
     */
    fun of(signature: TimeSignature, subdivisions: kotlin.Int): BeatGrouping {
      // At least 1, so units is at least 4 and every spacing derived from it stays positive.
      require(subdivisions >= 1) { "subdivisions debe ser >= 1: $subdivisions" }
      val mtuPerMeasure = structureMtu(signature, subdivisions)
      val units = subdivisions * 4
      val unitsExact = units % signature.denominator == 0
      val subdInUnits = units / signature.denominator
      return when {
        isCompound(signature) -> {
          // Unidades de click por MTU segun el denominador.
          val perMtu = clickUnitsPerMtu(signature, subdivisions)
          // Always a whole number, because units * perMtu is the lcm of units and the denominator.
          // Example, 6/8 with subdivisions 1: units 4, perMtu 2, result 1.
          val unitsPerMtuExact = units * perMtu / signature.denominator
          // A compound pulse spans three of those units, so this is the pulse length in click
          // units.
          val impossibleUnitsPerMtu = 3 * unitsPerMtuExact
          val pulseCount = (signature.numerator / 3).coerceAtLeast(1)
          // isExact exige 1 unidad de click por MTU y un compas que se parta en pulsos enteros.
          val isExact = perMtu == 1 && unitsPerMtuExact >= 1 && mtuPerMeasure > 0 &&
            mtuPerMeasure * perMtu % impossibleUnitsPerMtu == 0
          // Exact means three clicks per pulse, one unit apart. Inexact means one click per pulse,
          // a whole pulse apart.
          val clicksPerPulse = if (isExact) 3 else 1
          val clickMtu = if (isExact) unitsPerMtuExact else impossibleUnitsPerMtu
          // perMtu becomes unidadesDeClickPorMtu, so accentAt scales MTU offsets into the same
          // units as pulseMtu.
          BeatGrouping(mtuPerMeasure, impossibleUnitsPerMtu, pulseCount, clicksPerPulse, clickMtu, true, isExact, perMtu)
        }
        // Needs a whole number of MTU per pulse that divides the measure. Example: a measure of 8
        // MTU with subdInUnits 2 gives 4 pulses. Subdivisions 1 over an eighth-note denominator
        // gives units 4, which is not a multiple of 8, so it falls back.
        unitsExact && subdInUnits >= 1 && mtuPerMeasure > 0 && mtuPerMeasure % subdInUnits == 0 ->
          // Simple: pulsos de subdInUnits MTU, un click por pulso.
          BeatGrouping(mtuPerMeasure, subdInUnits, mtuPerMeasure / subdInUnits, 1, subdInUnits, false, true)
        else ->
          // Sin agrupacion limpia: degradacion.
          fallback(mtuPerMeasure, subdivisions, false)
      }
    }

    /** Compas compuesto: denominador >= 8 y numerador > 3 multiplo de 3. */
    fun isCompound(signature: TimeSignature): kotlin.Boolean =
      signature.denominator >= 8 && signature.numerator > 3 && signature.numerator % 3 == 0

    /** MTU del compas segun la [MeasureStructure] de la firma y la subdivision. */
    private fun structureMtu(signature: TimeSignature, subdivisions: kotlin.Int): kotlin.Int =
      MeasureStructure(signature, subdivisions).mtuPerMeasure

    /** Unidades de click por MTU que resultan de la subdivision pedida. */
    private fun clickUnitsPerMtu(signature: TimeSignature, subdivisions: kotlin.Int): kotlin.Int =
      (signature.denominator / gcd(subdivisions * 4, signature.denominator)
        .coerceAtLeast(1)).coerceAtLeast(1)

    // Returns 1 when both inputs are zero, so clickUnitsPerMtu never divides by zero.
    private fun gcd(a: kotlin.Int, b: kotlin.Int): kotlin.Int {
      var x = Math.abs(a); var y = Math.abs(b)
      while (y != 0) { val t = x % y; x = y; y = t }
      return if (x == 0) 1 else x
    }

    /** Agrupacion de degradacion: pulsos de [subdivisions] MTU, marcada como inexacta. */
    private fun fallback(mtuPerMeasure: kotlin.Int, subdivisions: kotlin.Int, isCompound: kotlin.Boolean): BeatGrouping {
      // A floor of 1 keeps the coerceIn range below valid when the measure is empty.
      val perMeasure = mtuPerMeasure.coerceAtLeast(1)
      // A pulse never exceeds the measure. Subdivisions 4 over a 3 MTU measure gives one pulse of
      // 3 MTU.
      val pulseMtu = subdivisions.coerceIn(1, perMeasure)
      return BeatGrouping(
        mtuPerMeasure = mtuPerMeasure,
        pulseMtu = pulseMtu,
        pulseCount = (perMeasure / pulseMtu).coerceAtLeast(1),
        clicksPerPulse = 1,
        clickMtu = pulseMtu,
        isCompound = isCompound,
        isExact = false,
      )
    }
  }
}
