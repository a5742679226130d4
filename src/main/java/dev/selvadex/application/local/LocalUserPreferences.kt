package dev.selvadex.application.local

/** Preferencia local del nombre del usuario. */
interface LocalUserPreferences {
    fun localUser(): LocalUser
    fun needsFirstLaunch(): Boolean
    /**
     * Null is allowed; localUser then yields the default effective name.
     */
    fun setDisplayName(name: String?)
    fun markFirstLaunchDone()
}
