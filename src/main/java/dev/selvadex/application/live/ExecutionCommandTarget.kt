package dev.selvadex.application.live

import dev.selvadex.domain.identity.DeviceId

/**
 * Actor de ejecución comandado por eventos (contrato de la capa Application, sin tipos de
 * plataforma).
 */
interface ExecutionCommandTarget {
    /** Identificador del dispositivo de este actor. */
    val deviceId: DeviceId

    /** Aplica un comando de ejecución. Devuelve `true` si el comando fue aplicado. */
    fun applyCommand(command: SessionCommand): Boolean

    /** Aplica una posición reportada por otro actor. */
    fun applyPosition(snapshot: ExecutionSnapshot)

    /** Captura el estado actual como `ExecutionSnapshot`. */
    fun capture(epoch: RuntimeEpoch, seq: PositionSeq): ExecutionSnapshot
}
