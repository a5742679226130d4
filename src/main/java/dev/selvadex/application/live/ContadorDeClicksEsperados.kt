/*
 * Tracks how many metronome clicks each measure of a live performance should produce and compares
 * that with the metronome's running count of scheduled clicks. observar is called repeatedly with
 * the current LiveState and MetronomeDiagnostics. The first playing sample sets a baseline through
 * asentar, and each step to the next measure adds that measure's click count. Any other jump
 * counts as a cut and sets a new baseline. linea reports the counters as a text line, and
 * reiniciar clears everything, the cut count included.
 */
package dev.selvadex.application.live

/** Cuenta los clicks esperados por compás y los compara con los programados por el metrónomo. */
class ContadorDeClicksEsperados {

    private var itemObservado = -1
    private var seccionObservada = -1
    private var compasObservado = -1
    private var observando = false

    /**
     * esperados sums the clickCount of each measure entered since the baseline, and
     * programadosBase is diag.programados at that baseline, so the mismatch is the clicks
     * scheduled since the baseline minus esperados.
     */
    private var esperados = 0L
    private var compases = 0L
    private var cortes = 0L
    private var programadosBase = 0L
    private var ultimoDescuadre = 0L
    /**
     * This is null until the first measure boundary after a baseline, and while it is null linea
     * prints "-" for the boundary fields.
     */
    private var primeraFrontera: Long? = null
    private var frontDescuadreMin = 0L
    private var frontDescuadreMax = 0L
    private var muestrasEnFrontera = 0L

    fun observar(live: LiveState, diag: MetronomeDiagnostics) {
        // Stopping observation here means the next playing sample, for example one after the
        // pre-count ends, sets a fresh baseline instead of counting a cut.
        if (!live.isPlaying || live.preCount != null || live.isFinished) {
            observando = false
            return
        }
        val item = live.itemIndex
        val seccion = live.sectionIndex
        val compas = live.measureNumber
        if (!observando) {
            asentar(item, seccion, compas, diag)
            return
        }
        val sameItem = item == itemObservado
        val sameSection = sameItem && seccion == seccionObservada
        when {
            sameSection && compas == compasObservado ->
                ultimoDescuadre = diag.programados - programadosBase - esperados

            // Only a step forward by one measure, or into measure 1 of the next section within the
            // same item, counts as continuous, so a change of item always falls to the cut branch.
            sameItem && seccion == seccionObservada && compas == compasObservado + 1 ||
                sameItem && seccion == seccionObservada + 1 && compas == 1
            -> {
                // With a baseline of 100, if the next measure has clickCount 4 and
                // diag.programados reads 104, then esperados is 4 and the mismatch is 104 - 100 -
                // 4 = 0.
                esperados += live.grouping.clickCount.toLong()
                compases++
                itemObservado = item
                seccionObservada = seccion
                compasObservado = compas
                ultimoDescuadre = diag.programados - programadosBase - esperados
                muestrasEnFrontera++
                val first = primeraFrontera
                if (first == null) {
                    primeraFrontera = ultimoDescuadre
                    frontDescuadreMin = ultimoDescuadre
                    frontDescuadreMax = ultimoDescuadre
                } else {
                    if (ultimoDescuadre < frontDescuadreMin) frontDescuadreMin = ultimoDescuadre
                    if (ultimoDescuadre > frontDescuadreMax) frontDescuadreMax = ultimoDescuadre
                }
            }

            else -> {
                // asentar leaves cortes untouched, so cuts keep adding up across baselines until
                // reiniciar.
                cortes++
                asentar(item, seccion, compas, diag)
            }
        }
    }

    private fun asentar(item: Int, seccion: Int, compas: Int, diag: MetronomeDiagnostics) {
        observando = true
        itemObservado = item
        seccionObservada = seccion
        compasObservado = compas
        esperados = 0L
        compases = 0L
        programadosBase = diag.programados
        ultimoDescuadre = 0L
        primeraFrontera = null
        frontDescuadreMin = 0L
        frontDescuadreMax = 0L
        muestrasEnFrontera = 0L
    }

    /**
     * This is how far the mismatch fell below its first boundary value: a first value of 0 and a
     * minimum of -2 give 2, and it is 0 before any boundary.
     */
    private val perdidos: Long get() = primeraFrontera?.let { it - frontDescuadreMin } ?: 0L

    fun linea(diag: MetronomeDiagnostics): String {
        val prog = diag.programados - programadosBase
        return "compases=$compases esp=$esperados prog=$prog desc=$ultimoDescuadre " +
            "descPrimera=${primeraFrontera ?: "-"} descMin=${primeraFrontera?.let { frontDescuadreMin } ?: "-"} " +
            "descMax=${primeraFrontera?.let { frontDescuadreMax } ?: "-"} " +
            "perdidos=$perdidos fronteras=$muestrasEnFrontera cortes=$cortes"
    }

    fun reiniciar() {
        observando = false
        itemObservado = -1
        seccionObservada = -1
        compasObservado = -1
        esperados = 0L
        compases = 0L
        cortes = 0L
        programadosBase = 0L
        ultimoDescuadre = 0L
        primeraFrontera = null
        frontDescuadreMin = 0L
        frontDescuadreMax = 0L
        muestrasEnFrontera = 0L
    }
}
