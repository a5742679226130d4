/*
 * Serializable event record; missing date, notes or items decode to their defaults: null or an
 * empty list.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    val id: String,
    val title: String,
    val date: String? = null,
    val notes: String? = null,
    val items: List<EventItemDto> = emptyList(),
)
