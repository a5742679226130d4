@file:JvmName("EditorViewModelsKt")

package dev.selvadex.feature.editor

import android.util.Log
import dev.selvadex.application.presentation.EditorMessages

/** Deja el detalle técnico del fallo de almacenamiento en el log (vía [Log]). */
private fun registrarFalloDeAlmacen(e: Exception, motivo: String) {
    // Every editor storage failure is logged at warning level under one tag, with the stack trace
    // attached.
    Log.w("ObyEditor", motivo, e)
}

/** Fallo de una **escritura** del editor: lo registra y devuelve su feedback para la UI. */
internal fun avisoDeGuardadoFallido(err: Exception, motivo: String, kind: String): EditorMessages.Feedback {
    registrarFalloDeAlmacen(err, motivo)
    // A null exception message becomes an empty string, so saveFailed always gets a non-null
    // detail.
    return EditorMessages.saveFailed(kind, err.message ?: "")
}

/** Fallo de un **borrado** del editor: lo registra y devuelve su feedback para la UI. */
internal fun avisoDeBorradoFallido(err: Exception, motivo: String): EditorMessages.Feedback {
    registrarFalloDeAlmacen(err, motivo)
    // Unlike saves, the text is fixed; the exception detail only reaches the log.
    return EditorMessages.Feedback("No se pudo eliminar.", true)
}
