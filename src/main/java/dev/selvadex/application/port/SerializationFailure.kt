package dev.selvadex.application.port

/**
 * Why serialization failed, carried as the reason of a SerializationOutcome.Failure.
 */
enum class SerializationFailure {
    /** El JSON no es válido. */
    MALFORMED_JSON,

    /** El campo de esquema no es el esperado. */
    UNSUPPORTED_SCHEMA,

    /** La versión de formato es desconocida o incompatible. */
    UNSUPPORTED_VERSION,

    /** El archivo es bien formado pero el modelo hidratado viola un invariante del dominio. */
    DOMAIN_INVARIANT_VIOLATED,

    /** Falla algún chequeo de integridad. */
    INTEGRITY_MISMATCH,

    /** Excede el tamaño máximo. */
    TOO_LARGE,

    /** Una referencia no se pudo resolver. */
    UNRESOLVED_REFERENCE,
}
