package dev.selvadex.application.home

/**
 * Una entrada de actividad reciente en Home.
 *
 * @property fraction la fracción ya calculada que se muestra para esta entrada.
 */
data class HomeActivity(
    val targetId: String,
    val title: String,
    val isMedley: Boolean,
    val count: Int,
    val fraction: Float,
)
