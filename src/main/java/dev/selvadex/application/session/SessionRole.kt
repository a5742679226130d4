/*
 * Names the two session roles, director and participant, as enum constants.
 */
package dev.selvadex.application.session

enum class SessionRole { DIRECTOR, PARTICIPANT }
