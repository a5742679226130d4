/*
 * Five constants with no fields or methods, ordered by declaration.
 */
package dev.selvadex.data.mapper

enum class ConditionCode {
    ALWAYS,
    ON_FIRST_PASS,
    ON_LAST_PASS,
    ON_REPEAT,
    ON_OCCURRENCE_INDEX
}
