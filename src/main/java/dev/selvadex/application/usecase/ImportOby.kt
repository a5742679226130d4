/*
 * Rewrites the identities a medley or event points to, using one map from old id text to new id
 * text, and keeps any id the map lacks as it is.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.TargetRef

/**
 * Only each segment's source song id changes. For example, with map {"a"→"b"}, song "a" becomes
 * "b" and song "c" stays "c".
 */
internal fun Medley.conIdentidadDe(mapa: Map<String, String>): Medley =
    copy(
        segments = segments.map { segment ->
            segment.copy(
                source = segment.source.copy(
                    songId = SongId(mapa[segment.source.songId.value] ?: segment.source.songId.value),
                ),
            )
        },
    )

/**
 * Song targets and medley targets are looked up in the same map, so a key matches either kind of
 * id.
 */
internal fun Event.conIdentidadDe(mapa: Map<String, String>): Event =
    copy(
        items = items.map { item ->
            when (val target = item.target) {
                is TargetRef.ToSong ->
                    item.copy(target = TargetRef.ToSong(SongId(mapa[target.songId.value] ?: target.songId.value)))
                is TargetRef.ToMedley ->
                    item.copy(target = TargetRef.ToMedley(MedleyId(mapa[target.medleyId.value] ?: target.medleyId.value)))
            }
        },
    )
