package dev.selvadex.application.live

const val TAG_LOGCAT_METRONOMO = "OBY_METRO"
private const val NANOS_POR_MILISEGUNDO = 1_000_000L
private const val NANOS_POR_SEGUNDO = 1_000_000_000L
private const val INTERVALO_INFORME_NANOS = 1_000_000_000L

private const val UMBRAL_30_NANOS = 30L * NANOS_POR_MILISEGUNDO
private const val UMBRAL_60_NANOS = 60L * NANOS_POR_MILISEGUNDO
private const val UMBRAL_100_NANOS = 100L * NANOS_POR_MILISEGUNDO

private const val CUBOS = 1025

/** Formatea nanos como milisegundos con una decimal (truncando). */
internal fun decimasDeMilisegundo(nanos: Long): String {
    // 100_000 ns is a tenth of a millisecond, e.g. 12_345_678 ns gives 123, formatted "12.3".
    val decimas = nanos / 100_000L
    return "${decimas / 10}.${decimas % 10}"
}

/**
 * Mide los tics del metronomo en vivo y arma informes periodicos con los intervalos
 * entre tics, los clicks esperados y el diagnostico del motor. Si [habilitado] es
 * `false`, todo es un no-op.
 */
class MedidorDeMetronomo(
    private val habilitado: Boolean,
    private val ahora: () -> Long = System::nanoTime,
) {
    private val tics = IntervalosDeTic(ahora)
    private val clicks = ContadorDeClicksEsperados()
    /**
     * Reports measure elapsed time from here until reiniciar resets it.
     */
    private var inicioNanos = ahora()

    private var informes = 0L
    private var ultimoInformeNanos = inicioNanos
    private var sonando = false
    private var ultimoDiag: MetronomeDiagnostics? = null

    // Diagnostico del informe anterior, para mostrar el DELTA del ultimo segundo.
    private var diagDelInformeAnterior: MetronomeDiagnostics? = null

    /** Vuelve a empezar la medicion desde cero. */
    fun reiniciar() {
        if (!habilitado) return
        tics.reiniciar()
        clicks.reiniciar()
        inicioNanos = ahora()
        ultimoInformeNanos = inicioNanos
        informes = 0L
        sonando = false
        ultimoDiag = null
        diagDelInformeAnterior = null
    }

    /** Anota un tic del motor. */
    fun anotarTic() {
        if (!habilitado) return
        tics.anotar()
    }

    /** Guarda el estado de reproduccion y, si lo hay, el diagnostico del motor. */
    fun anotar(live: LiveState, diag: MetronomeDiagnostics?) {
        if (!habilitado) return
        sonando = live.isPlaying
        // A null diag keeps the previous one, so reports can repeat an older diagnostic.
        if (diag != null) {
            ultimoDiag = diag
            clicks.observar(live, diag)
        }
    }

    /**
     * Si paso al menos un segundo desde el ultimo informe y la cancion esta sonando,
     * arma la linea del informe y la devuelve; si no, devuelve null.
     */
    fun informeSiToca(): String? {
        // While stopped the report clock is not advanced, so the first check after playback
        // resumes can report at once.
        if (!habilitado || !sonando) return null
        val ahoraNanos = ahora()
        // Comparing a difference of nanoTime readings keeps this valid even if the raw values
        // wrap.
        if (ahoraNanos - ultimoInformeNanos < INTERVALO_INFORME_NANOS) return null
        ultimoInformeNanos = ahoraNanos
        return construirInforme(ahoraNanos)
    }

    /**
     * Arma una linea del informe: tics acumulados y del ultimo intervalo, clicks
     * esperados, resumen del diagnostico y su delta respecto del informe anterior.
     */
    private fun construirInforme(t: Long): String {
        val diag = ultimoDiag
        val diagAnterior = diagDelInformeAnterior
        // Saved before building, even when null; a null here makes the next report print "primera
        // linea" instead of a delta.
        diagDelInformeAnterior = diag

        val intervalo = tics.cerrarIntervalo()

        informes++
        val linea = buildString(384) {
            append("i=").append(informes)
            // Whole seconds, truncated.
            append(" t=").append((t - inicioNanos) / NANOS_POR_SEGUNDO).append("s | TIC acum(")
            append(tics.linea()).append(") ult1s(n=")
            append(intervalo.total).append(" max=")
                .append(decimasDeMilisegundo(intervalo.maxNanos)).append("ms) | CLICKS ")
            if (diag == null) append("sin diagnostico todavia")
            else append(clicks.linea(diag))
            append(" | DIAG ")
            if (diag == null) {
                append("sin diagnostico todavia")
            } else {
                append(diag.resumen())
                if (diagAnterior == null) {
                    append(" | D1s(primera linea)")
                } else {
                    // Each field is the change since the previous report's diagnostic.
                    append(" | D1s(tarde=").append(diag.tarde - diagAnterior.tarde)
                        .append(" sinMargen=").append(diag.sinMargen - diagAnterior.sinMargen)
                        .append(" reanclas=").append(diag.reanclas - diagAnterior.reanclas)
                        .append(" descartes=").append(diag.descartes - diagAnterior.descartes)
                        .append(" clicks=").append(diag.programados - diagAnterior.programados)
                        .append(')')
                }
            }
        }
        return linea
    }
}
