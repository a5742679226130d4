package dev.selvadex.application.session

import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.Transition

/**
 * Compara la forma de canciones y popurrís entre la copia local y la del director mediante firmas
 * deterministas de su estructura.
 */
internal object CompatibilidadDeEstructura {

    /** Cuántas entradas de cada tipo se nombran en el mensaje. */
    private const val MAX_NOMBRADAS = 3

    /** Huella de la forma entera de una canción. */
    fun firma(canción: Song): String = buildString {
        // The "song:" prefix keeps a song's signature from ever equaling a medley's with the same
        // id.
        append("song:").append(canción.id.value)
        // Sections go in list order, so reordering them alone counts as a mismatch.
        canción.sections.forEach { seção ->
            append('|').append(firma(seção))
        }
    }

    /** Huella de la forma entera de un popurrí. */
    fun firma(medley: Medley): String = buildString {
        append("medley:").append(medley.id.value)
        // Segment order, repeat count and transition all enter the signature. Titles never do, so
        // a rename alone is no conflict.
        medley.segments.forEach { segmento ->
            append('|')
                .append(segmento.source.songId.value).append(':')
                .append(segmento.source.startSectionId.value).append('-')
                .append(segmento.source.endSectionId.value)
                .append(",r=").append(segmento.repeat.times)
                .append(",t=").append(firma(segmento.transition))
        }
    }

    /**
     * La misma forma, **en palabras**: cada sección nombrada con su duración y sus pasadas.
     */
    fun resumen(canción: Song): String =
        canción.sections.joinToString(" + ") { seção ->
            val duración = when (val duracionDeSeccion = seção.duration) {
                is Duration.Measured ->
                    if (duracionDeSeccion.measureCount == 1) "1 compás" else "${duracionDeSeccion.measureCount} compases"

                // Open sections have no measure count to show.
                Duration.Open -> "abierta"
            }
            // Only exactly 1 takes the singular; 0 reads "0 pasadas".
            val pasadas = if (seção.repeat.times == 1) "1 pasada" else "${seção.repeat.times} pasadas"
            "${seção.displayName}: $duración × $pasadas"
        }

    /**
     * Segments are named by section ids only, so segments from different songs can read alike.
     */
    fun resumen(medley: Medley): String =
        medley.segments.joinToString(" + ") { segmento ->
            val pasadas = if (segmento.repeat.times == 1) "1 pasada" else "${segmento.repeat.times} pasadas"
            "${segmento.source.startSectionId.value}…${segmento.source.endSectionId.value} × $pasadas"
        }

    /**
     * Compara cada pareja (copia local, copia del director) y recoge las que no coinciden.
     */
    fun conflictos(
        canciones: List<Pair<Song, Song>>,
        popurris: List<Pair<Medley, Medley>> = emptyList(),
    ): ConflictoDeEstructura = ConflictoDeEstructura(
        canciones = canciones.mapNotNull { (local, delDirector) ->
            if (firma(local) != firma(delDirector)) {
                // Id and title come from the director's copy, not the local one.
                ConflictoDeCancion(
                    id = delDirector.id.value,
                    titulo = delDirector.title,
                    formaLocal = resumen(local),
                    formaDelDirector = resumen(delDirector),
                )
            } else {
                null
            }
        },
        popurris = popurris.mapNotNull { (local, delDirector) ->
            if (firma(local) != firma(delDirector)) {
                ConflictoDePopurri(
                    id = delDirector.id.value,
                    titulo = delDirector.title,
                    formaLocal = resumen(local),
                    formaDelDirector = resumen(delDirector),
                )
            } else {
                null
            }
        },
    )

    /** Texto que explica al usuario las discrepancias encontradas. */
    fun mensaje(conflicto: ConflictoDeEstructura): String {
        // At most three songs plus three medleys are named, so up to six entries.
        val entradas = buildList {
            conflicto.canciones.take(MAX_NOMBRADAS).forEach { entrada ->
                add("«${entrada.titulo}»: en tu aparato ${entrada.formaLocal}; en el del director ${entrada.formaDelDirector}")
            }
            conflicto.popurris.take(MAX_NOMBRADAS).forEach { entrada ->
                add("«${entrada.titulo}» (popurrí): en tu aparato ${entrada.formaLocal}; en el del director ${entrada.formaDelDirector}")
            }
        }
        // For example, 5 songs and 1 medley give 3 + 1 = 4 entries, so 2 are hidden.
        val ocultas = conflicto.canciones.size + conflicto.popurris.size - entradas.size
        return buildString {
            append("Tu copia no coincide con la del director y Directo no se ha abierto para no tocar una estructura distinta. ")
            append(entradas.joinToString(". "))
            if (ocultas > 0) append(". Y $ocultas más")
            append(". Pide al director que vuelva a compartir la sesión o iguala tu copia.")
        }
    }
}

/**
 * Huella de una sección: su id, su tipo, su duración con los cambios de compás y sus repeticiones.
 */
private fun firma(sección: Section): String = buildString {
    append(sección.id.value)
        .append(",k=").append(sección.kind.name)
    // A measured section adds its count and time changes; an open one adds only a marker.
    when (val duración = sección.duration) {
        is Duration.Measured -> {
            append(",m=").append(duración.measureCount)
            // Ordenados por compás para que la firma no dependa del orden de la lista.
            duración.changes
                .sortedBy { cambio -> cambio.atMeasureIndex }
                .forEach { cambio ->
                    append(",c").append(cambio.atMeasureIndex)
                        .append('@').append(cambio.timeSignature.numerator)
                        .append('/').append(cambio.timeSignature.denominator)
                }
        }

        Duration.Open -> append(",open")
    }
    // Passes are always included, so changing only the repeat count makes a mismatch.
    append(",r=").append(sección.repeat.times)
}

/** Huella de una transición entre segmentos. */
private fun firma(transición: Transition): String = when (transición) {
    // A silence transition carries its measure count, so different silence lengths never match.
    Transition.Direct -> "direct"
    is Transition.WithSilence -> "silence:${transición.measures}"
    Transition.Manual -> "manual"
    is Transition.WithCue -> "cue"
}
