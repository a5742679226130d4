package dev.selvadex.data.adapters

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import dev.selvadex.application.port.TransactionScope
import dev.selvadex.data.db.ObyDatabase

/**
 * Implementación real del puerto [TransactionScope] sobre Room.
 *
 * `ObyDatabase.useWriterConnection` toma prestado el objeto `Transactor`, y
 * `Transactor.immediateTransaction` ejecuta `block` dentro de la transacción.
 * Si `block` lanza, Room hace rollback; si no, se confirma.
 */
class RoomTransactionScope(private val db: ObyDatabase) : TransactionScope {

    /**
     * immediateTransaction starts with SQLite's write lock held (BEGIN IMMEDIATE), so writes
     * inside block never upgrade a read lock mid-way; an exception rolls everything back and
     * reaches the caller.
     */
    override suspend fun <T> transactional(block: suspend () -> T): T =
        db.useWriterConnection { transactor ->
            transactor.immediateTransaction {
                // El bloque se ejecuta dentro de la conexión prestada.
                block()
            }
        }
}
