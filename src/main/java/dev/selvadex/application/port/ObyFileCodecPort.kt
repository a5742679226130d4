package dev.selvadex.application.port

/**
 * Puerto del codec de archivos `*.oby`: encode/decode de texto.
 */
public interface ObyFileCodecPort {
    /** Serializa el bundle a texto. */
    public fun encode(bundle: ObyBundle): SerializationOutcome<String>

    /** Decodifica el texto a un paquete. */
    public fun decode(text: String): SerializationOutcome<ObyPackage>
}
