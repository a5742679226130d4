/*
 * A listing entry giving an event's id, its title and its item count.
 */
package dev.selvadex.app.session

data class EventChoice(val id: String, val title: String, val itemCount: Int)
