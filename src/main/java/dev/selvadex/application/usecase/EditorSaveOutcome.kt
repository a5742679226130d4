/*
 * Editor save result: Saved holds the stored value, while Refused and Failed hold only a reason
 * text.
 */
package dev.selvadex.application.usecase

sealed interface EditorSaveOutcome<out T> {
    data class Saved<T>(
        val value: T,
    ) : EditorSaveOutcome<T>

    data class Refused(
        val reason: String,
    ) : EditorSaveOutcome<Nothing>

    data class Failed(
        val reason: String,
    ) : EditorSaveOutcome<Nothing>
}
