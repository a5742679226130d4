package dev.selvadex.data.db

/**
 * Type converters of [ObyDatabase]. It holds none: every column of the schema is TEXT or INTEGER
 * and the rows already keep them as String, Int, Long or Boolean, the Boolean being converted
 * inline by the DAOs (their `getRequiredConverters` lists are empty).
 */
class Converters
