/*
 * Names the two roles a peer can hold in a session.
 */
package dev.selvadex.network.protocol

enum class LanRole {
    MASTER,
    PARTICIPANT
}
