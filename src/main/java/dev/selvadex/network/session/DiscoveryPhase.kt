/*
 * Declares three discovery states; their ordinals run SEARCHING, FOUND, LOST.
 */
package dev.selvadex.network.session

enum class DiscoveryPhase {
    SEARCHING,
    FOUND,
    LOST
}
