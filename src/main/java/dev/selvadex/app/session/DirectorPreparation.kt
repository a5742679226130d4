/*
 * Describes the outcome of preparing a session to direct. Because the interface is sealed, a when
 * over it is checked for exhaustiveness by the compiler.
 */
package dev.selvadex.app.session

import dev.selvadex.application.live.LiveSession
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.network.session.SessionMasterSession

sealed interface DirectorPreparation {
    data object EventMissing : DirectorPreparation
    /**
     * Failure keeps only a text reason, with no exception attached.
     */
    data class Failed(val reason: String) : DirectorPreparation
    data class Ready(
        val live: LiveSession,
        val sessionId: SessionId,
        val epoch: SessionEpoch,
        val repertoire: SessionRepertoire,
        val master: SessionMasterSession
    ) : DirectorPreparation
}
