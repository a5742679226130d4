/*
 * Receives named events, nanosecond timings and errors, each with optional string attributes that
 * default to an empty map; NO_OP implements all three with empty bodies, discarding every call.
 */
package dev.selvadex.application.port

/** Observability port: events, timings and structured errors. */
interface Diagnostics {
    fun event(
        name: String,
        attributes: Map<String, String> = emptyMap(),
    )

    /**
     * Reports a measured time for name, given in nanoseconds.
     */
    fun timing(
        name: String,
        nanos: Long,
        attributes: Map<String, String> = emptyMap(),
    )

    fun error(
        name: String,
        throwable: Throwable,
        attributes: Map<String, String> = emptyMap(),
    )

    companion object {
        /** Drops everything. */
        val NO_OP: Diagnostics =
            object : Diagnostics {
                // Overrides cannot redeclare defaults, so callers still get the interface's
                // emptyMap attributes when they omit them.
                override fun event(
                    name: String,
                    attributes: Map<String, String>,
                ) {}

                override fun timing(
                    name: String,
                    nanos: Long,
                    attributes: Map<String, String>,
                ) {}

                override fun error(
                    name: String,
                    throwable: Throwable,
                    attributes: Map<String, String>,
                ) {}
            }
    }
}
