/*
 * Records a repertoire check: a hash when verified, a reason when not.
 */
package dev.selvadex.network.session

/** Resultado de la verificación de un repertorio. */
data class RepertoireVerification(val verifiedHash: String, val failureReason: String = "") {
    /**
     * Needs both a hash and no reason, so failed("") with its empty hash still reads as not ok.
     */
    val isOk: Boolean get() = verifiedHash.isNotEmpty() && failureReason.isEmpty()

    companion object {
        fun ok(hash: String) = RepertoireVerification(verifiedHash = hash)

        fun failed(reason: String) = RepertoireVerification(verifiedHash = "", failureReason = reason)
    }
}
