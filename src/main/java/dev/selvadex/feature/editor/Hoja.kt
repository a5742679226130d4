package dev.selvadex.feature.editor

import dev.selvadex.domain.identity.SegmentId

/**
 * Las hojas que puede abrir el editor. Las de pieza llevan el `segmentId` al que se refieren.
 */
sealed interface Hoja {
    data class TramoDePieza(val segmentId: SegmentId) : Hoja
    data class RepeticionesDePieza(val segmentId: SegmentId) : Hoja
    data class TransicionDePieza(val segmentId: SegmentId) : Hoja
    data class OpcionesDePieza(val segmentId: SegmentId) : Hoja
    /**
     * AnadirPieza and the two medley sheets carry no segment, so each is a single shared object.
     */
    data object AnadirPieza : Hoja
    data object TempoDelPopurri : Hoja
    data object TonalidadDelPopurri : Hoja
}
