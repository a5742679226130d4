package dev.selvadex.application.live

import dev.selvadex.domain.identity.SessionEpoch

/**
 * Época de ejecución con la que se captura un [ExecutionSnapshot]: la época de la sesión
 * (quien captura pasa `SessionEpoch` y el snapshot la guarda en `epoch`).
 */
typealias RuntimeEpoch = SessionEpoch
