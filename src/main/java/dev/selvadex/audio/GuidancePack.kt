package dev.selvadex.audio

import dev.selvadex.application.port.AudioSample

/**
 * El paquete de guías grabadas que trae la app: las muestras que Live y la sesión preparan en la
 * salida de audio antes de tocar.
 *
 * Esta versión no trae archivos de guía, así que el paquete está vacío: los cues siguen viéndose en
 * pantalla y suenan con su tono si lo tienen.
 */
object GuidancePack {

    /** Las guías del paquete, en el orden en que se preparan. */
    fun samples(): List<AudioSample> = emptyList()
}
