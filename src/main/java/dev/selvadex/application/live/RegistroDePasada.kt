/*
 * Holds the tempo, subdivision, count-in flags, the half-open occurrence range [occInicio,
 * occFin), grid timing in nanoseconds and the positions walked for one pass, and flattens them
 * into a single text line via resumen.
 */
package dev.selvadex.application.live

data class RegistroDePasada(
    val formula: String,
    val bpm: Int,
    val subdivisiones: Int,
    val conCuenta: Boolean,
    val cuentaEnCurso: Boolean,
    val occInicio: Int,
    val occFin: Int,
    val offset: Int,
    val desde: Int,
    val hasta: Int,
    val proximoMtuAntes: Int,
    val unidadesPorMtu: Int,
    val mtuNanos: Double,
    val clickNanos: Double,
    val origenRejilla: Long,
    val abreLaRejilla: Boolean,
    val recorrido: List<PosicionRecorrida>,
) {
    /**
     * Nanosecond fields are divided by 1_000_000 and printed with three decimals in the default
     * locale, so 500_000_000.0 shows as 500.000ms; recorrido contributes only its size.
     */
    fun resumen(): String = "formula=$formula bpm=$bpm sub=$subdivisiones cuenta=$conCuenta " +
        "enCurso=$cuentaEnCurso occ=[$occInicio,$occFin) offset=$offset proximoMtuAntes=$proximoMtuAntes " +
        "desde=$desde hasta=$hasta unidadesPorMtu=$unidadesPorMtu mtu=${"%.3f".format(mtuNanos / 1_000_000.0)}ms " +
        "click=${"%.3f".format(clickNanos / 1_000_000.0)}ms abreRejilla=$abreLaRejilla " +
        "posicionesRecorridas=${recorrido.size}"
}
