/*
 * Keeps the name, first-launch flag, help and hint state, list orders and pre-count measures in
 * plain fields, serving four preference interfaces from one object. Values start from the
 * constructor defaults and live only as long as the instance. A dismissed set passed to the
 * constructor is stored and mutated directly, not copied.
 */
package dev.selvadex.application.local

import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.application.port.PrecuentaPreferences
import dev.selvadex.application.port.RepertoireViewPreferences
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder

/** Implementación en memoria de las preferencias. */
class InMemoryPreferences(
    private var displayName: String? = null,
    private var firstLaunchDone: Boolean = false,
    private var helpEnabled: Boolean = true,
    private val dismissed: MutableSet<String> = mutableSetOf(),
    private var songsOrder: SongOrder = SongOrder.DEFAULT,
    private var medleysOrder: MedleyOrder = MedleyOrder.DEFAULT,
    private var eventsOrder: EventOrder = EventOrder.DEFAULT,
    private var compasesDePrecuenta: PrecuentaDeCompases = PrecuentaDeCompases.DEFECTO,
) : LocalUserPreferences, HelpPreferences, RepertoireViewPreferences, PrecuentaPreferences {
    override fun localUser() = LocalUser(displayName)
    override fun needsFirstLaunch() = !firstLaunchDone
    /**
     * Blank or whitespace-only input becomes null, so localUser then yields LocalUser.DEFAULT_NAME
     * through effectiveName.
     */
    override fun setDisplayName(name: String?) {
        displayName = sanitizeName(name)
    }
    override fun markFirstLaunchDone() {
        firstLaunchDone = true
    }

    override fun isHelpEnabled() = helpEnabled
    override fun setHelpEnabled(enabled: Boolean) {
        helpEnabled = enabled
    }

    override fun isHintDismissed(hintId: String) = hintId in dismissed
    /**
     * Dismissing the same id twice leaves one entry, since dismissed is a set.
     */
    override fun dismissHint(hintId: String) {
        dismissed.add(hintId)
    }

    /**
     * Re-enables help and forgets every dismissal, so each hint can show again.
     */
    override fun resetHelp() {
        helpEnabled = true
        dismissed.clear()
    }

    /**
     * Returns a copy, so callers cannot change the internal set through it.
     */
    override fun dismissedHints(): Set<String> = dismissed.toSet()

    override fun songsOrder() = songsOrder
    override fun setSongsOrder(order: SongOrder) {
        songsOrder = order
    }
    override fun medleysOrder() = medleysOrder
    override fun setMedleysOrder(order: MedleyOrder) {
        medleysOrder = order
    }
    override fun eventsOrder() = eventsOrder
    override fun setEventsOrder(order: EventOrder) {
        eventsOrder = order
    }

    override fun compasesDePrecuenta() = compasesDePrecuenta
    override fun setCompasesDePrecuenta(valor: PrecuentaDeCompases) {
        compasesDePrecuenta = valor
    }

    /**
     * Example: "  Ana   María " becomes "Ana María". The second trim drops a space left where take
     * cuts at 40 characters, and null or all-space input gives null.
     */
    companion object {
        /** Recortado, espacios colapsados, tope de largo; null si queda vacío. */
        fun sanitizeName(raw: String?): String? =
            raw?.trim()?.replace(Regex("\\s+"), " ")?.take(LocalUser.MAX_NAME_LENGTH)?.trim()
                ?.takeIf { it.isNotEmpty() }
    }
}
