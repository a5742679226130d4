package dev.selvadex.network.session

/** Verifica el repertorio recibido contra el hash esperado. */
fun interface SessionRepertoireVerifier {
    /**
     * Its inputs match the payload and expectedHash fields of VerifyRepertoire.
     */
    fun verify(payload: String, expectedHash: String): RepertoireVerification
}
