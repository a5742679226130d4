/*
 * Keeps the local user's name, the first-launch flag, help and dismissed-hint state, the
 * per-section repertoire sort orders and the pre-count bar setting in one private
 * SharedPreferences file, behind the four ports the class implements. Getters read their key on
 * every call and supply a default when it is absent, so there is no in-memory cache to keep in
 * sync. Setters use apply(), which updates the in-memory view at once and writes to disk
 * asynchronously. Names are sanitized both when written and when read.
 */
package dev.selvadex.app.local

import android.content.Context
import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.application.local.HelpPreferences
import dev.selvadex.application.local.InMemoryPreferences
import dev.selvadex.application.local.LocalUser
import dev.selvadex.application.local.LocalUserPreferences
import dev.selvadex.application.port.PrecuentaPreferences
import dev.selvadex.application.port.RepertoireViewPreferences
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder

/**
 * Persistencia local del usuario y la primera ejecución sobre
 * `SharedPreferences`. Implementa los cuatro puertos: [LocalUserPreferences]
 * (nombre), [HelpPreferences] (la ayuda), [RepertoireViewPreferences] (la
 * ordenación por sección del repertorio) y [PrecuentaPreferences] (los
 * compases de pre-cuenta).
 */
class AndroidLocalPreferences(context: Context) :
    LocalUserPreferences,
    HelpPreferences,
    RepertoireViewPreferences,
    PrecuentaPreferences {

    /**
     * Using the application context keeps this instance from holding on to an Activity context
     * passed in by the caller.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun localUser(): LocalUser {
        // Sanitizing on read as well makes values written before, or by other code, follow the
        // same rule as setDisplayName.
        val name = InMemoryPreferences.sanitizeName(prefs.getString(KEY_NAME, null))
        return LocalUser(name)
    }

    /**
     * A fresh install has no key, so this returns true until markFirstLaunchDone stores true.
     */
    override fun needsFirstLaunch(): Boolean = !prefs.getBoolean(KEY_FIRST_LAUNCH_DONE, false)

    override fun setDisplayName(name: String?) {
        prefs.edit().putString(KEY_NAME, InMemoryPreferences.sanitizeName(name)).apply()
    }

    override fun markFirstLaunchDone() {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, true).apply()
    }

    /** La ayuda se muestra por defecto; solo un booleano la apaga. */
    override fun isHelpEnabled(): Boolean = prefs.getBoolean(KEY_HELP_ENABLED, true)

    override fun setHelpEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_HELP_ENABLED, enabled).apply()
    }

    override fun isHintDismissed(hintId: String): Boolean =
        (prefs.getStringSet(KEY_DISMISSED_HINTS, emptySet()) ?: emptySet()).contains(hintId)

    /**
     * toSet copies the stored set, so callers never get the instance SharedPreferences keeps
     * internally.
     */
    override fun dismissedHints(): Set<String> =
        (prefs.getStringSet(KEY_DISMISSED_HINTS, emptySet()) ?: emptySet()).toSet()

    override fun dismissHint(hintId: String) {
        // SharedPreferences no garantiza la mutabilidad del set devuelto: se
        // copia antes de modificar.
        val updated = (prefs.getStringSet(KEY_DISMISSED_HINTS, emptySet()) ?: emptySet()).toMutableSet()
        updated.add(hintId)
        // Writing a new set instead of the mutated original makes the change register with
        // SharedPreferences.
        prefs.edit().putStringSet(KEY_DISMISSED_HINTS, updated).apply()
    }

    /** Re-habilita la ayuda y olvida las hints descartadas. */
    override fun resetHelp() {
        // Both changes go through one editor and land together; afterwards isHintDismissed returns
        // false for every hint.
        prefs.edit().putBoolean(KEY_HELP_ENABLED, true).remove(KEY_DISMISSED_HINTS).apply()
    }

    /**
     * A missing key, or a value fromStoredOrNull does not recognise, falls back to
     * SongOrder.DEFAULT; medleys and events below work the same way.
     */
    override fun songsOrder(): SongOrder =
        SongOrder.fromStoredOrNull(prefs.getString(KEY_SONGS_ORDER, null)) ?: SongOrder.DEFAULT

    override fun setSongsOrder(order: SongOrder) {
        // The enum constant name is stored, so renaming a constant means older stored values no
        // longer match it.
        prefs.edit().putString(KEY_SONGS_ORDER, order.name).apply()
    }

    override fun medleysOrder(): MedleyOrder =
        MedleyOrder.fromStoredOrNull(prefs.getString(KEY_MEDLEYS_ORDER, null)) ?: MedleyOrder.DEFAULT

    override fun setMedleysOrder(order: MedleyOrder) {
        prefs.edit().putString(KEY_MEDLEYS_ORDER, order.name).apply()
    }

    override fun eventsOrder(): EventOrder =
        EventOrder.fromStoredOrNull(prefs.getString(KEY_EVENTS_ORDER, null)) ?: EventOrder.DEFAULT

    override fun setEventsOrder(order: EventOrder) {
        prefs.edit().putString(KEY_EVENTS_ORDER, order.name).apply()
    }

    override fun compasesDePrecuenta(): PrecuentaDeCompases =
        PrecuentaDeCompases.desdeLoGuardado(prefs.getString(KEY_PRECUENTA_COMPASES, null))

    /**
     * The constant name stored here is what compasesDePrecuenta later passes to desdeLoGuardado.
     */
    override fun setCompasesDePrecuenta(valor: PrecuentaDeCompases) {
        prefs.edit().putString(KEY_PRECUENTA_COMPASES, valor.name).apply()
    }

    private companion object {
        const val PREFS = "oby-local"
        const val KEY_NAME = "display-name"
        const val KEY_FIRST_LAUNCH_DONE = "first-launch-done"
        const val KEY_HELP_ENABLED = "help-enabled"
        const val KEY_DISMISSED_HINTS = "dismissed-hints"
        const val KEY_SONGS_ORDER = "songs-order"
        const val KEY_MEDLEYS_ORDER = "medleys-order"
        const val KEY_EVENTS_ORDER = "events-order"
        /** Compases de la pre-cuenta del director ([PrecuentaDeCompases]). */
        const val KEY_PRECUENTA_COMPASES = "precuenta-compases"
    }
}
