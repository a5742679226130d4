/*
 * Internal enum of three destination codes, visible only within this module.
 */
package dev.selvadex.data.mapper

internal enum class DestinationCode { NEXT_BOUNDARY, BEFORE_SECTION, BEFORE_SECTION_KIND }
