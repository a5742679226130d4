package dev.selvadex.application.usecase

import dev.selvadex.application.presentation.SongEditorState
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song

/**
 * Reaplica los ajustes en curso del usuario sobre una base recién recuperada del
 * repositorio. Por campo gana una sola fuente: el ajuste en curso si diverge de
 * la base ancla, o el recuperado en caso contrario.
 * Función pura: recibe los estados y devuelve la base con los ajustes incorporados.
 */
object EditorRebase {
    fun onto(pending: SongEditorState, fresh: SongEditorState): SongEditorState {
        // Sin ancla no se sabe qué tocó el usuario: manda el recuperado.
        val baseline = pending.baseline ?: return fresh
        val pendingSong = pending.toSong()
        val freshSong = fresh.song
        val rebased = freshSong.copy(
            title = pick(pendingSong.title, baseline.title, freshSong.title),
            sections = mergeSections(pendingSong, baseline, freshSong),
            baseTempo = pick(pendingSong.baseTempo, baseline.baseTempo, freshSong.baseTempo),
            baseKey = pick(pendingSong.baseKey, baseline.baseKey, freshSong.baseKey),
            defaultCues = pick(pendingSong.defaultCues, baseline.defaultCues, freshSong.defaultCues),
            audioRef = pick(pendingSong.audioRef, baseline.audioRef, freshSong.audioRef),
            notes = pick(pendingSong.notes, baseline.notes, freshSong.notes),
        )
        // History restarts at the rebased song, so undo cannot step back past it. The fresh song
        // becomes the new anchor for the next rebase. isSaving keeps the pending value.
        return fresh.copy(
            history = fresh.history.reset(rebased),
            titleInput = if (pending.titleInput.isBlank()) pending.titleInput else rebased.title,
            baseline = freshSong,
            isSaving = pending.isSaving,
        )
    }

    /**
     * Example: if the anchor title is "A", a pending "B" wins over a fresh "C". If pending is
     * still "A", the result is "C".
     */
    private fun <T> pick(current: T, anchor: T, fresh: T): T = if (current != anchor) current else fresh

    private fun mergeSections(current: Song, anchor: Song, fresh: Song): List<Section> {
        val freshT = fresh.sections.associateBy { it.id }
        val anchorIds = anchor.sections.map { it.id }.toSet()
        // The result follows the order of the pending sections. A section on disk replaces the
        // pending version with the same id unless the pending one diverges from the anchor.
        return current.sections.mapNotNull { section ->
            when (val onDisk = freshT[section.id]) {
                // La que vive en el ancla y falta en el disco fue borrada allí: se borra aquí también.
                null -> section.takeIf { it.id !in anchorIds }
                // Presente en el disco: manda el ajuste en curso si diverge del ancla, si no el disco.
                else -> if (section != anchor.sections.find { it.id == section.id }) section else onDisk
            }
        }
    }
}
