package dev.selvadex.application.usecase

/**
 * Un uso de una canción que se quiere borrar: el id crudo del popurrí o concierto que la usa
 * y su título para mostrar.
 */
data class SongUsage(
    val id: String,
    val title: String,
)
