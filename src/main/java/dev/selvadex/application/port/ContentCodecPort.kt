package dev.selvadex.application.port

import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/** Serialization port for sharing songs, medleys and events. */
interface ContentCodecPort {
    /** Encodes a single song. */
    fun encodeSong(song: Song): String

    /** Decodes a song. */
    fun decodeSong(text: String): SerializationOutcome<Song>

    /** Encodes a single medley together with the songs it embeds. */
    fun encodeMedley(
        medley: Medley,
        embeddedSongs: List<Song> = emptyList(),
    ): String

    /** Decodes a medley package together with the songs it brought. */
    fun decodeMedley(text: String): SerializationOutcome<MedleyPackage>

    /** Encodes an event together with the songs and medleys it embeds. */
    fun encodeEvent(
        event: Event,
        embeddedSongs: List<Song> = emptyList(),
        embeddedMedleys: List<Medley> = emptyList(),
    ): String

    /** Decodes an event package together with the songs and medleys it brought. */
    fun decodeEvent(text: String): SerializationOutcome<EventPackage>
}
