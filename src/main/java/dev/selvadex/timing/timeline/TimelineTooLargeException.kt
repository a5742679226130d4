package dev.selvadex.timing.timeline

/** La timeline excede el tamaño admitido durante la expansión. */
class TimelineTooLargeException(message: String) : IllegalStateException(message)
