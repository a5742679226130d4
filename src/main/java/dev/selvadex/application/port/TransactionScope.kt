package dev.selvadex.application.port

/**
 * Ámbito transaccional de las acciones de contenido. Cada plataforma lo implementa con su capa
 * de datos.
 */
interface TransactionScope {
    /** Ejecuta [block] dentro de una transacción. */
    suspend fun <T> transactional(block: suspend () -> T): T

    companion object {
        /** Corre directo, sin transacción. */
        val DIRECT: TransactionScope = object : TransactionScope {
            // No rollback: if the block fails partway, writes it already made stay in place.
            override suspend fun <T> transactional(block: suspend () -> T): T = block()
        }
    }
}
