package dev.selvadex.application.port

/** Reports the current subscription tier. */
interface EntitlementProvider {
    fun currentTier(): Tier

    /**
     * Only two tiers exist, so a when over them needs no else branch.
     */
    enum class Tier { FREE, PRO }
}
