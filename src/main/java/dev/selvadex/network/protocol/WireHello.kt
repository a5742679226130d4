/*
 * Pairs a role string with a label string; neither value is checked here.
 */
package dev.selvadex.network.protocol

data class WireHello(val role: String, val label: String)
