/*
 * Result of participant preparation, holding only the network participant session.
 */
package dev.selvadex.app.session

import dev.selvadex.network.session.SessionParticipantSession

data class ParticipantPreparation(val participant: SessionParticipantSession)
