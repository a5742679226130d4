package dev.selvadex.data.serialization

/** Thrown when serialized data reports an unsupported format version. */
internal class UnsupportedVersionException(
    val version: Int,
    message: String,
) : IllegalStateException(message)
