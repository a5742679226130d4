package dev.selvadex.app.session

/**
 * Traduce problemas a mensajes de la pantalla de sesión.
 *
 * - [classify] CONOCE el problema (también lo usa [statusPhrase] a través de [explain]).
 * - [explain] lo PRESENTA; no clasifica a ojo.
 * - Toda detección es por palabras clave en MINÚSCULA (se compara únicamente
 *   con raw.lowercase(); las constantes jamás contienen mayúsculas) y
 *   acentos/ñ como literales.
 */

/** Mensaje para un repertorio demasiado grande para una sesión. */
const val REPERTORIO_DEMASIADO_GRANDE =
    "Este concierto no cabe en una sesión: el repertorio es demasiado grande para repartirlo. " +
        "Quita algún tema, o pásalo como archivo desde Música."

/**
 * Cada problema con sus palabras clave, en el orden en que se comprueban;
 * basta con que aparezca una de ellas.
 */
private val SENALES: List<Pair<SessionProblem, List<String>>> = listOf(
    SessionProblem.NoEventChosen to listOf("elige un concierto"),
    SessionProblem.InvalidPassword to listOf("contraseña", "contrasena"),
    SessionProblem.EventMissing to listOf("ya no existe"),
    SessionProblem.LocalEventMissing to listOf("no tiene ese concierto"),
    SessionProblem.EventHasNoItems to listOf("no tiene repertorio", "no tiene temas"),
    SessionProblem.ReceivedRepertoireUnusable to listOf("recibido", "no coincide con el anunciado"),
    SessionProblem.EventNotExecutable to listOf(
        "no es ejecutable",
        "no se puede ejecutar",
        "no se puede tocar",
        "no se puede leer",
        "faltan contenidos",
        "contenido que falta",
        "revisa el repertorio",
    ),
    SessionProblem.RepertoireTooLarge to listOf("no cabe en una"),
    SessionProblem.LinkLost to listOf("enlace cerrado", "enlace perdido", "sin noticias", "sin contacto"),
    SessionProblem.NoConnection to listOf(
        // Las constantes NO llevan mayúsculas: la comparación es siempre
        // en minúscula (raw.lowercase().contains(it)).
        "no se pudo conectar",
        "no se pudo reconectar",
        "no se pudo escribir",
        "conectar",
        "connectexception",
        "ioexception",
        "socketexception",
        "sockettimeout",
        "timeout",
        "timed out",
        "unreachable",
    ),
    SessionProblem.EntryRejected to listOf(
        "ha rechazado",
        "no pudo validar",
        "no atendido",
        // Con tilde y sin ella.
        "solicitud de otra sesión",
        "solicitud de otra sesion",
    ),
)

/** Mensaje por defecto cuando no se reconoce el problema. */
val SESSION_UNKNOWN = SessionMessage(
    situation = "La última operación de la sesión no se ha podido completar.",
    consequence = "Tu repertorio y tu música siguen disponibles en este dispositivo.",
    action = "Vuelve a intentarlo; si sigue igual, sal de la sesión y entra otra vez.",
)

/** Caso especial: NO es una "operación", es la entrada. */
val ENTRY_UNKNOWN = SESSION_UNKNOWN.copy(
    situation = "La entrada en la sesión no se ha completado.",
)

/** Clasifica por las palabras clave (minúscula; constantes SIEMPRE en minúscula). */
fun classify(raw: String?): SessionProblem {
    // A null message is treated as empty. Only the lowercased copy is searched, so keywords must
    // be lowercase; for example "Timed Out" matches "timed out".
    val s = raw.orEmpty().lowercase()
    // Null, empty or whitespace-only input returns Unknown without scanning the signal list.
    if (s.isBlank()) return SessionProblem.Unknown
    // De entre las señales que casan gana la PRIMERA DE LA LISTA, no la mejor
    // pareja ni la más exacta (lo más específico se debe colocar antes).
    return SENALES.firstOrNull { (_, keys) -> keys.any { s.contains(it) } }?.first ?: SessionProblem.Unknown
}

/**
 * Presenta el problema clasificado como mensaje para el usuario;
 * [unknownFallback] si no se reconoce.
 */
fun explain(raw: String?, unknownFallback: SessionMessage = SESSION_UNKNOWN): SessionMessage = when (classify(raw)) {
    // The message parts are fixed Spanish text. Only InvalidPassword shows the raw text.
    SessionProblem.NoEventChosen -> SessionMessage(
        "No has elegido ningún concierto.",
        "Sin repertorio no hay nada que anunciar ni que compartir, y no se ha creado ninguna sesión.",
        "Elige el concierto en la lista y vuelve a crear la sesión.",
    )
    SessionProblem.EventMissing -> SessionMessage(
        "Ese concierto ya no está en este dispositivo.",
        "No se ha creado ninguna sesión y tu repertorio sigue como estaba.",
        "Comprueba en la biblioteca qué conciertos tienes.",
    )
    // The received text is shown trimmed and with its original case. The fixed sentence is used
    // only when the raw text is blank after trimming.
    SessionProblem.InvalidPassword -> SessionMessage(
        // Se muestra el texto recibido, si lo hay.
        raw?.trim()?.takeIf { it.isNotBlank() } ?: "La contraseña de la sesión no es válida.",
        "No se ha creado la sesión ni se ha pedido entrar.",
        "Corrige la contraseña y vuelve a intentarlo.",
    )
    SessionProblem.EventHasNoItems -> SessionMessage(
        "Ese concierto todavía no tiene temas.",
        "No hay repertorio que compartir ni que tocar.",
        "Añade temas al concierto antes de crear la sesión.",
    )
    SessionProblem.EventNotExecutable -> SessionMessage(
        "Ese concierto tiene contenido que falta o sin terminar.",
        "No se ha compartido nada y tu repertorio no se ha tocado.",
        "Repasa el concierto en la biblioteca: revisa sus secciones y añade lo que falte.",
    )
    // REPERTORIO_DEMASIADO_GRANDE contains "no cabe en una", so passing that constant back through
    // explain gives this message. No earlier keyword matches it.
    SessionProblem.RepertoireTooLarge -> SessionMessage(
        "Este concierto es demasiado grande para una sesión en red",
        "Prueba quitando algunas canciones o comparte tu repertorio como archivo desde Música.",
        "Vuelve a crear la sesión cuando el concierto tenga menos canciones.",
    )
    SessionProblem.ReceivedRepertoireUnusable -> SessionMessage(
        "El repertorio de la sesión no se puede usar en este dispositivo.",
        "Puedes estar en la sesión, pero no podrás tocar tu parte aquí.",
        "Comprueba con el director que el concierto es el mismo y que no le falta ningún tema.",
    )
    SessionProblem.LocalEventMissing -> SessionMessage(
        "Este dispositivo no tiene el concierto de la sesión.",
        "Estarás en la sesión, pero no podrás tocar tu parte aquí. Lo que ya tienes guardado no se toca.",
        "Añade ese concierto a tu biblioteca para poder tocar tu parte.",
    )
    // Broad keywords such as "conectar" and "timeout" are checked before EntryRejected. A text
    // like "ha rechazado … conectar" therefore ends here, not at EntryRejected.
    SessionProblem.NoConnection -> SessionMessage(
        "No se pudo conectar con la sesión.",
        "La música y el repertorio que ya tienes siguen disponibles en este dispositivo.",
        "Comprueba que ambos dispositivos estén en la misma red.",
    )
    SessionProblem.LinkLost -> SessionMessage(
        "La sesión ha perdido el contacto con este dispositivo.",
        "La música sigue igual: el reloj y el repertorio son de aquí.",
        "Sigue tocando; vuelve a entrar en la sesión cuando el director esté disponible.",
    )
    SessionProblem.EntryRejected -> SessionMessage(
        "El director no ha aceptado la entrada en la sesión.",
        "No estás dentro, y tu repertorio sigue intacto.",
        "Vuelve a intentarlo eligiendo la sesión en la lista.",
    )
    // Callers choose the generic text; entry flows can pass ENTRY_UNKNOWN so the user reads
    // "entrada" instead of "operación".
    SessionProblem.Unknown -> unknownFallback
}

/**
 * Frase de una línea para un status del core: las fases normales se
 * resumen en una frase fija; lo demás se explica con [explain].
 * Cadena vacía si el status está en blanco.
 */
fun statusPhrase(raw: String, unknownFallback: SessionMessage = SESSION_UNKNOWN): String {
    // Matching is case-insensitive, as in classify.
    val s = raw.lowercase()
    // A blank status gives an empty line rather than the fallback message, so nothing is shown.
    if (s.isBlank()) return ""
    // Branches are checked top to bottom and the first hit wins. For example, "Sesión encontrada,
    // conectando" shows the "encontrada" phrase. The else branch passes the original raw text, not
    // s, so an InvalidPassword message keeps its case.
    return when {
        "buscando" in s -> "Buscando sesiones en la red local"
        "encontrada" in s -> "Sesión encontrada · preparando la entrada"
        "desaparecid" in s -> "La sesión ha dejado de anunciarse · se sigue buscando"
        "conectando" in s -> "Conectando con el director"
        "conectado" in s || "enviando saludo" in s -> "Conectado · comprobando el repertorio"
        "repertorio verificado" in s -> "Repertorio comprobado · puedes tocar tu parte"
        "pendiente de verificar" in s || "repertorio enviado" in s -> "Repertorio enviado · esperando la comprobación"
        "reintent" in s -> "Tu repertorio no es el del director · recibiendo el suyo"
        "estado anunciado" in s -> "Estado anunciado a los músicos"
        "propagada" in s -> "Orden enviada a los músicos"
        "mensaje rechazado" in s || "mensaje desconocido" in s || "no aplicable" in s
            || "no atendido" in s || "ignorado" in s
            || "anuncia otra sesión" in s || "anuncia otra sesion" in s
            || "sin motor local" in s || "incoherente" in s
            || "no recibe solicitudes" in s || "no recibe confirmaciones" in s -> "Sincronizando con el director"
        else -> explain(raw, unknownFallback).situation
    }
}
