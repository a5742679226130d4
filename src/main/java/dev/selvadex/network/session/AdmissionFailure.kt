/*
 * Six fixed failure kinds, as plain enum constants with no attached data.
 */
package dev.selvadex.network.session

enum class AdmissionFailure {
    INVITATION_EXPIRED,
    INVITATION_INVALID,
    ADMISSION_REQUIRED,
    GRANT_INVALID,
    ADMISSION_REFUSED,
    ENTRY_REFUSED
}
