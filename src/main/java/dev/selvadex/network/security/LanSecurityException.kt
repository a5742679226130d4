/*
 * Exception for LAN security failures, with a message and optional cause.
 */
package dev.selvadex.network.security

class LanSecurityException(message: String, cause: Throwable? = null) : Exception(message, cause)
