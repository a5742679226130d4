package dev.selvadex.application.live

/**
 * Secuencia de estado con la que se captura un [ExecutionSnapshot]: crece con cada anuncio
 * de la sesión (quien captura pasa el `seq` del anuncio y el snapshot lo guarda en `seq`).
 */
typealias PositionSeq = Long
