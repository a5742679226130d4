/*
 * Tracks trust-on-first-use admission state behind one lock. A join request enters the pending map
 * by fingerprint, leaves it through approve, reject, revoke or expiry, and on approval becomes a
 * grant that stores only the hash of a random token. Reconnects are checked against that hash.
 * Expired entries are pruned lazily on registration, listing, approval and grant lookups, while
 * expire sweeps both maps and returns what it removed. The private helpers ending in Locked assume
 * the caller already holds the lock.
 */
package dev.selvadex.network.security

/**
 * Decisions and revocability for trust-on-first-use.
 *
 * A join request stays pending, keyed by its certificate fingerprint, until that exact
 * fingerprint is approved. Approval issues a device-bound grant token whose hash is kept,
 * so later reconnects can present the token as proof, and revoking that fingerprint
 * invalidates the grant immediately.
 *
 * At most [maxPending] requests are kept pending, and a pending request expires after
 * [pendingTtlMillis]. New requests from one address are limited to [maxAttemptsPerWindow]
 * per [windowMillis].
 */
class AdmissionLedger(
    private val maxPending: Int = DEFAULT_MAX_PENDING,
    private val pendingTtlMillis: Long = DEFAULT_PENDING_TTL_MILLIS,
    private val maxAttemptsPerWindow: Int = DEFAULT_MAX_ATTEMPTS,
    private val windowMillis: Long = DEFAULT_ATTEMPT_WINDOW_MILLIS,
    private val grantTtlMillis: Long = DEFAULT_GRANT_TTL_MILLIS,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class PendingJoin(
        val deviceId: String,
        val displayName: String,
        val fingerprint: String,
        val shortFingerprint: String,
        val address: String,
        val requestedAtMillis: Long,
    )

    // Stores only the SHA-256 of the grant token, so the plain token exists only in the Approved
    // result handed back to the caller.
    data class Grant(
        val deviceId: String,
        val fingerprint: String,
        val tokenHash: String,
        val issuedAtMillis: Long,
        val expiresAtMillis: Long,
    )

    sealed interface ApprovalResult {
        /**
         * Carries the plain grant token, which cannot be recovered from the ledger later.
         */
        data class Approved(
            val deviceId: String,
            val displayName: String,
            val fingerprint: String,
            val grantToken: String,
            val grantExpiresAtMillis: Long,
        ) : ApprovalResult

        data class NotPending(val reason: String) : ApprovalResult
    }

    data class ExpiredEntries(
        val pending: List<PendingJoin>,
        val grants: List<Grant>,
    )

    sealed interface PendingResult {
        data class Registered(val pending: PendingJoin) : PendingResult
        data class AlreadyPending(val pending: PendingJoin) : PendingResult
        data class Refused(val reason: AdmissionRefusal) : PendingResult
    }

    // Pending and grants are both keyed by the full fingerprint. Insertion order means
    // pendingRequests lists the oldest request first. Attempts holds per-address timestamps,
    // appended in clock order.
    private val pending = LinkedHashMap<String, PendingJoin>()
    private val grants = LinkedHashMap<String, Grant>()
    private val attempts = HashMap<String, ArrayDeque<Long>>()
    private val lock = Any()

    fun registerPending(
        deviceId: String,
        displayName: String,
        fingerprint: String,
        address: String,
    ): PendingResult = synchronized(lock) {
        // Pruning first stops expired requests from counting against maxPending or answering a new
        // attempt with AlreadyPending.
        pruneExpiredPendingLocked()
        val existing = pending[fingerprint]
        if (existing != null) return PendingResult.AlreadyPending(existing)
        // A repeat from an already-pending fingerprint, or a refusal for a full queue, returns
        // before allowAttemptLocked, so neither uses up one of the address's attempts.
        if (pending.size >= maxPending) return PendingResult.Refused(AdmissionRefusal.TOO_MANY_PENDING)
        if (!allowAttemptLocked(address)) return PendingResult.Refused(AdmissionRefusal.RATE_LIMITED)
        val join = PendingJoin(
            deviceId = deviceId,
            displayName = displayName,
            fingerprint = fingerprint,
            shortFingerprint = LanCrypto.shortFingerprint(fingerprint),
            address = address,
            requestedAtMillis = clock(),
        )
        pending[fingerprint] = join
        PendingResult.Registered(join)
    }

    fun pendingRequests(): List<PendingJoin> = synchronized(lock) {
        pruneExpiredPendingLocked()
        pending.values.toList()
    }

    fun approve(fingerprint: String): ApprovalResult = synchronized(lock) {
        pruneExpiredPendingLocked()
        // Removing the request before issuing the grant yields at most one grant per request. A
        // second approve of the same fingerprint gets NotPending.
        val join = pending.remove(fingerprint)
            ?: return ApprovalResult.NotPending("La solicitud ya no está pendiente")
        val issuedAt = clock()
        // 32 random bytes, hex-encoded into a 64-character token.
        val grantToken = LanCrypto.hex(LanCrypto.randomBytes(GRANT_BYTES))
        val grant = Grant(
            deviceId = join.deviceId,
            fingerprint = join.fingerprint,
            tokenHash = LanCrypto.hex(LanCrypto.sha256(LanCrypto.parseHex(grantToken)!!)),
            issuedAtMillis = issuedAt,
            expiresAtMillis = issuedAt + grantTtlMillis,
        )
        // Replaces any earlier grant for this fingerprint, so a previously issued token stops
        // matching.
        grants[fingerprint] = grant
        ApprovalResult.Approved(
            deviceId = join.deviceId,
            displayName = join.displayName,
            fingerprint = join.fingerprint,
            grantToken = grantToken,
            grantExpiresAtMillis = grant.expiresAtMillis,
        )
    }

    fun reject(fingerprint: String): PendingJoin? = synchronized(lock) {
        pending.remove(fingerprint)
    }

    // Returns true if the fingerprint was either pending or granted, or both.
    fun revoke(fingerprint: String): Boolean = synchronized(lock) {
        val removedPending = pending.remove(fingerprint) != null
        val removedGrant = grants.remove(fingerprint) != null
        removedPending || removedGrant
    }

    fun authenticateReconnect(fingerprint: String, grantToken: String): Grant? = synchronized(lock) {
        val grant = grants[fingerprint] ?: return null
        // Expiry is checked before the token, and an expired grant is dropped, so later calls also
        // return null.
        if (clock() >= grant.expiresAtMillis) {
            grants.remove(fingerprint)
            return null
        }
        val token = LanCrypto.parseHex(grantToken) ?: return null
        // The token is hashed from its decoded bytes, matching how approve computed tokenHash. Any
        // other length is rejected before hashing.
        if (token.size != GRANT_BYTES) return null
        val hashHex = LanCrypto.hex(LanCrypto.sha256(token))
        val expected = LanCrypto.parseHex(grant.tokenHash) ?: return null
        val actual = LanCrypto.parseHex(hashHex) ?: return null
        // The decoded hashes are compared in constant time rather than with string equality.
        if (LanCrypto.constantTimeEquals(actual, expected)) grant else null
    }

    // Looks up by fingerprint alone, with no token check, and applies the same expiry rule as
    // authenticateReconnect.
    fun approvedDevice(fingerprint: String): String? = synchronized(lock) {
        val grant = grants[fingerprint] ?: return null
        if (clock() >= grant.expiresAtMillis) {
            grants.remove(fingerprint)
            return null
        }
        grant.deviceId
    }

    fun hasPending(fingerprint: String): Boolean = synchronized(lock) { pending.containsKey(fingerprint) }

    // May still count expired grants that no lookup or expire call has removed yet.
    fun approvedCount(): Int = synchronized(lock) { grants.size }

    fun expire(nowMillis: Long = clock()): ExpiredEntries = synchronized(lock) {
        // Uses the same >= cut-offs as the lazy pruning. Matches are collected into lists first
        // and removed afterwards, so the maps are not changed while being iterated.
        val expiredPending = pending.values.filter { nowMillis - it.requestedAtMillis >= pendingTtlMillis }
        expiredPending.forEach { pending.remove(it.fingerprint) }
        val expiredGrants = grants.values.filter { nowMillis >= it.expiresAtMillis }
        expiredGrants.forEach { grants.remove(it.fingerprint) }
        ExpiredEntries(expiredPending, expiredGrants)
    }

    fun clear() = synchronized(lock) {
        pending.clear()
        grants.clear()
        attempts.clear()
    }

    private fun allowAttemptLocked(address: String): Boolean {
        val now = clock()
        val queue = attempts.getOrPut(address) { ArrayDeque() }
        // With the defaults of 10 attempts per 60,000 ms and attempts at 0 through 9 s, a request
        // at 30 s is refused. At 60 s the 0 s entry drops out, since 60,000 − 0 ≥ 60,000, leaving
        // 9 entries, so the request is allowed. Refused attempts are not recorded.
        while (queue.isNotEmpty() && now - queue.first() >= windowMillis) queue.removeFirst()
        if (queue.size >= maxAttemptsPerWindow) return false
        queue.addLast(now)
        return true
    }

    private fun pruneExpiredPendingLocked() {
        val now = clock()
        val iterator = pending.values.iterator()
        while (iterator.hasNext()) {
            // With the 120,000 ms default, a request made at 1,000 is removed once the clock
            // reaches 121,000.
            if (now - iterator.next().requestedAtMillis >= pendingTtlMillis) iterator.remove()
        }
    }

    companion object {
        const val GRANT_BYTES = 32
        const val DEFAULT_MAX_PENDING = 6
        const val DEFAULT_PENDING_TTL_MILLIS = 120_000L
        const val DEFAULT_MAX_ATTEMPTS = 10
        const val DEFAULT_ATTEMPT_WINDOW_MILLIS = 60_000L
        /**
         * Twelve hours: 43,200,000 ms.
         */
        const val DEFAULT_GRANT_TTL_MILLIS = 12L * 60L * 60L * 1000L
    }
}
