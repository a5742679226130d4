package dev.selvadex.application.live

/** Pre-conteo: pulso actual y total de pulsos. */
data class LivePreCount(val pulse: Int, val total: Int)
