/*
 * Lists the editor's actions, each with a fixed Spanish label for the UI; entries carry no
 * behaviour beyond that label, and their declaration order sets their ordinals.
 */
package dev.selvadex.application.presentation

/**
 * Las acciones del editor, con su rótulo para la UI.
 */
enum class EditorAction(val label: String) {
    ADD_SECTION("Añadir sección"),
    SET_TEMPO("Poner el tempo"),
    FIX_SECTION_DURATION("Poner la duración"),
    MOVE_CHORD("Mover el acorde"),
    REPLACE_REFERENCE("Sustituir la referencia"),
    REMOVE_REFERENCES("Eliminar las referencias"),
    REPAIR_MEDLEY("Reparar el popurrí"),
    REMOVE_ITEM("Quitar el elemento"),
    ADD_ITEM("Añadir al repertorio"),
    ADD_SEGMENT("Añadir un segmento"),
}
