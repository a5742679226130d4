package dev.selvadex.app.session

/** Causa real detectada a partir del mensaje del dominio (nunca un texto fijo). */
enum class SessionProblem {
    /**
     * Declaration order has no effect. Classification priority comes only from the order of
     * SENALES in SessionMessages.kt.
     */
    NoEventChosen, // no se eligió ningún concierto
    EventMissing, // el concierto de la biblioteca ya no existe
    EventHasNoItems, // el concierto no tiene temas
    EventNotExecutable, // el concierto no se puede tocar (contenido que falta o sin terminar)
    RepertoireTooLarge, // el concierto es demasiado grande para una sesión
    ReceivedRepertoireUnusable, // el repertorio recibido no coincide o no se puede evaluar
    LocalEventMissing, // el concierto anunciado no existe en este dispositivo
    NoConnection, // no se pudo conectar a la red (timeout, socket, rechazo...)
    LinkLost, // el enlace de la sesión se ha cerrado
    EntryRejected, // el director no ha aceptado la entrada
    InvalidPassword, // contraseña no válida (mensaje concreto del dominio)
    /**
     * Returned for null or blank text and for any text that matches no keyword.
     */
    Unknown,
}
