package dev.selvadex.app.session

import dev.selvadex.application.live.LiveState
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.security.AdmissionLedger
import dev.selvadex.network.session.SessionStatus

/** Everything the Session screen renders, as a single immutable snapshot. */
data class SessionUiState(
    val role: SessionRoleChoice = SessionRoleChoice.NONE,
    val events: List<EventChoice> = emptyList(),
    val selectedEventId: String? = null,
    val sessionName: String = "",
    val status: SessionStatus? = null,
    val live: LiveState? = null,
    val eventTitle: String = "",
    /** Short id + size of the loaded repertoire. */
    val repertoireHash: String = "",
    val repertoireBytes: Int = 0,
    val permissionReport: String = "",
    val error: String? = null,
    val isBusy: Boolean = false,
    val log: List<String> = emptyList(),
    val isRelearning: Boolean = false,
    /** Password field being typed. */
    val sessionPasswordInput: String = "",
    /** Password configured for the session. */
    val sessionPassword: String = "",
    /** Seconds remaining, for countdown display. */
    val sessionSecondsLeft: Int = 0,
    val pending: List<AdmissionLedger.PendingJoin> = emptyList(),
    val secure: Boolean = false,
    /** True while a join is awaiting approval. */
    val isPendingApproval: Boolean = false,
) {
    /**
     * Until a status snapshot exists, the connection reads as IDLE rather than null, so the screen
     * always has a state to render.
     */
    val connection: ConnectionState get() = status?.connection ?: ConnectionState.IDLE
    val lifecycleLabel: String get() = status?.lifecycleLabel ?: ""
    /**
     * A null status yields empty lists and a zero ready count, never null.
     */
    val participants: List<SessionParticipant> get() = status?.participants ?: emptyList()
    val readyCount: Int get() = status?.readyCount ?: 0
    val discovered: List<DiscoveredSession> get() = status?.discovered ?: emptyList()
    /**
     * Creation needs a selected event, no operation in progress and a name with at least one
     * non-whitespace character. A blank name keeps creation disabled even though
     * effectiveSessionName would fall back to the event title.
     */
    val canCreate: Boolean get() = selectedEventId != null && !isBusy && sessionName.isNotBlank()
    /** Session name to show: defaults to the event title when the input is blank. */
    val effectiveSessionName: String get() = sessionName.ifBlank { eventTitle }
    /** Status note; empty when there is nothing to report. */
    val note: String get() = status?.note ?: ""
    /** True when a live engine is present. */
    val hasLocalEngine: Boolean get() = live != null
}
