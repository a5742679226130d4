package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ObyPackage
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef

/**
 * Plan de una importación .oby contra el repertorio local.
 *
 * Para cada canción, popurrí y concierto del paquete decide si es NUEVO (no
 * existe en el repertorio local con ese id), IDÉNTICO (existe y coincide) o
 * CONFLICTO (existe con datos distintos).
 *
 * Si alguna referencia interna del paquete (canción y secciones de los
 * segmentos de un popurrí; objetivos de canción/popurrí en un concierto) no
 * puede resolverse contra el propio paquete ni contra el repertorio local,
 * devuelve [ObyPlanOutcome.Unresolved]. En otro caso devuelve el plan con
 * avisos no bloqueantes: títulos repetidos con otro id y elementos del
 * concierto que todavía no son ejecutables.
 */
class PlanObyImport(
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val events: EventRepository,
) {

    suspend fun execute(
        paquete: ObyPackage,
        policy: DuplicatePolicy = DuplicatePolicy.KEEP_LOCAL,
    ): ObyPlanOutcome {
        val items = mutableListOf<ObyPlanItem>()
        val avisos = mutableListOf<String>()

        // --- Decisión por entidad (nivel importado). ---------------------
        val songList = songs.all()
        // If ids repeat, the last entity with that id wins.
        val localSongs = songList.associateBy { it.id.value }
        paquete.songs.forEach { importada ->
            val local = localSongs[importada.id.value]
            // IDENTICAL means equal by `==` to the local entity with the same id. The entity keeps
            // its id locally.
            items += ObyPlanItem(
                kind = ObyEntityKind.SONG,
                sourceId = importada.id.value,
                title = importada.title,
                decision = decidir(existeLocal = local != null, esIdentica = local == importada),
                localId = importada.id.value,
            )
        }
        val medleyList = medleys.all()
        val localMedleys = medleyList.associateBy { it.id.value }
        paquete.medleys.forEach { importado ->
            val local = localMedleys[importado.id.value]
            items += ObyPlanItem(
                kind = ObyEntityKind.MEDLEY,
                sourceId = importado.id.value,
                title = importado.title,
                decision = decidir(existeLocal = local != null, esIdentica = local == importado),
                localId = importado.id.value,
            )
        }
        val eventList = events.all()
        val localEvents = eventList.associateBy { it.id.value }
        paquete.events.forEach { importado ->
            val local = localEvents[importado.id.value]
            items += ObyPlanItem(
                kind = ObyEntityKind.CONCERT,
                sourceId = importado.id.value,
                title = importado.title,
                decision = decidir(existeLocal = local != null, esIdentica = local == importado),
                localId = importado.id.value,
            )
        }

        // Id del paquete -> id local de cada entidad del plan.
        val crossing: Map<String, String> = items.associate { it.sourceId to it.localId }

        // --- Referencias desde popurrís y conciertos. --------------------
        val refsRotas = referenciasSinResolver(paquete, crossing, localSongs, localMedleys)
        // Any broken reference ends planning before warnings are built. The list is sorted, so the
        // same package always reports its references in the same order.
        if (refsRotas.isNotEmpty()) {
            return ObyPlanOutcome.Unresolved(refsRotas.sorted())
        }

        // --- Avisos no bloqueantes. --------------------------------------
        avisos += avisosDeTitulo(paquete, songList, medleyList, eventList)
        avisos += avisosDeEjecucion(paquete, localSongs, localMedleys)

        // The policy is only carried into the plan and plays no part in the decisions above.
        return ObyPlanOutcome.Ready(
            ObyImportPlan(
                rootKind = paquete.rootKind,
                rootTitle = paquete.rootTitle,
                policy = policy,
                items = items,
                avisos = avisos,
            ),
        )
    }

    /** Decisión por entidad: nueva, idéntica o en conflicto. */
    private fun decidir(existeLocal: Boolean, esIdentica: Boolean): ObyEntityDecision = when {
        // Existence is checked first, so equality only matters when a local entity exists.
        !existeLocal -> ObyEntityDecision.NEW
        esIdentica -> ObyEntityDecision.IDENTICAL
        else -> ObyEntityDecision.CONFLICT
    }

    /**
     * Recolecta las referencias de los popurrís (canción y secciones de cada
     * segmento) y de los conciertos del paquete que no pueden resolverse contra
     * el paquete ni contra el repertorio local.
     */
    private fun referenciasSinResolver(
        paquete: ObyPackage,
        mapa: Map<String, String>,
        cancionesLocales: Map<String, Song>,
        popurrisLocales: Map<String, Medley>,
    ): List<String> {
        val rotas = mutableListOf<String>()
        val songsBundle = paquete.songs.associateBy { it.id.value }
        val medleysBundle = paquete.medleys.associateBy { it.id.value }

        // Package entries win over local ones with the same id. A conflicting song or medley is
        // therefore checked against the imported version, not the local one.
        fun cancion(id: String): Song? = songsBundle[id] ?: cancionesLocales[id]
        fun popurri(id: String): Medley? = medleysBundle[id] ?: popurrisLocales[id]

        // Contención: las fuentes (canción+rango) de cada popurrí del paquete.
        for (medley in paquete.medleys) {
            for (segmento in medley.segments) {
                val songId = segmento.source.songId.value
                // The id is translated through the plan's id map and stays unchanged when the map
                // has no entry for it.
                val resuelto = mapa[songId] ?: songId
                val song = cancion(resuelto)
                if (song == null) {
                    rotas += "medley:${medley.id.value}->song:$songId"
                    continue
                }
                val secciones = song.sections.map { it.id.value }
                // Both the start and end section must exist in the resolved song. Their relative
                // order is not checked here.
                if (segmento.source.startSectionId.value !in secciones ||
                    segmento.source.endSectionId.value !in secciones
                ) {
                    // The key names the song id, not the missing section, so a medley with several
                    // bad segments on one song yields a single entry after deduplication.
                    rotas += "medley:${medley.id.value}->section:$songId"
                }
            }
        }

        // Referencias del concierto.
        for (concierto in paquete.events) {
            for (item in concierto.items) {
                when (val obj = item.target) {
                    is TargetRef.ToSong -> {
                        val resuelto = mapa[obj.songId.value] ?: obj.songId.value
                        if (cancion(resuelto) == null) {
                            rotas += "event:${concierto.id.value}->song:${obj.songId.value}"
                        }
                    }
                    is TargetRef.ToMedley -> {
                        val resuelto = mapa[obj.medleyId.value] ?: obj.medleyId.value
                        if (popurri(resuelto) == null) {
                            rotas += "event:${concierto.id.value}->medley:${obj.medleyId.value}"
                        }
                    }
                }
            }
        }

        // Repeated breaks collapse here. For example, two items of one concert pointing to the
        // same missing medley produce one entry.
        return rotas.distinct()
    }

    /**
     * Mismo título (sin distinguir mayúsculas) asociado a un id distinto. No
     * bloquea: ambas versiones se conservan.
     */
    private fun avisosDeTitulo(
        paquete: ObyPackage,
        cancionesLocales: List<Song>,
        popurrisLocales: List<Medley>,
        conciertosLocales: List<Event>,
    ): List<String> {
        val avisos = mutableListOf<String>()

        fun coincidencias(
            etiqueta: String,
            importados: List<Pair<String, String>>,
            locales: List<Pair<String, String>>,
        ) {
            for ((idImportado, tituloImportado) in importados) {
                // The entity with the same id is left out because the decision already covers it.
                // Titles are compared ignoring case, so "Intro" and "INTRO" clash.
                val choques = locales.filter { (idLocal, tituloLocal) ->
                    idLocal != idImportado && tituloLocal.equals(tituloImportado, ignoreCase = true)
                }
                // One warning is given per imported entity, however many local entities share its
                // title.
                if (choques.isNotEmpty()) {
                    avisos += "$etiqueta «$tituloImportado» ya existe en tu repertorio con otro identificador: se conservaran las dos."
                }
            }
        }

        coincidencias(
            "La canción",
            paquete.songs.map { it.id.value to it.title },
            cancionesLocales.map { it.id.value to it.title },
        )
        coincidencias(
            "El popurrí",
            paquete.medleys.map { it.id.value to it.title },
            popurrisLocales.map { it.id.value to it.title },
        )
        coincidencias(
            "El concierto",
            paquete.events.map { it.id.value to it.title },
            conciertosLocales.map { it.id.value to it.title },
        )
        return avisos
    }

    /**
     * Cuenta los elementos de los conciertos del paquete cuyo objetivo (del
     * paquete o, si no está en él, del repertorio local) existe pero todavía no
     * es ejecutable. No bloquea la importación.
     */
    private fun avisosDeEjecucion(
        paquete: ObyPackage,
        cancionesLocales: Map<String, Song>,
        popurrisLocales: Map<String, Medley>,
    ): List<String> {
        val songsBundle = paquete.songs.associateBy { it.id.value }
        val medleysBundle = paquete.medleys.associateBy { it.id.value }
        var incompletos = 0
        for (concierto in paquete.events) {
            for (item in concierto.items) {
                val ejecutable = when (val obj = item.target) {
                    is TargetRef.ToSong -> {
                        val cancion = songsBundle[obj.songId.value] ?: cancionesLocales[obj.songId.value]
                        // A target missing from both the package and the local repertoire is not
                        // counted as incomplete.
                        cancion?.isExecutable() ?: true
                    }
                    is TargetRef.ToMedley -> {
                        val popurri = medleysBundle[obj.medleyId.value] ?: popurrisLocales[obj.medleyId.value]
                        popurri?.isExecutable() ?: true
                    }
                }
                if (!ejecutable) incompletos++
            }
        }
        // All incomplete items are reported in one message. The count is per item, so one
        // unfinished song used by three items gives "3 elemento(s)".
        return if (incompletos == 0) {
            emptyList()
        } else {
            listOf(
                "$incompletos elemento(s) del concierto no están listos para tocar. " +
                    "Podrás abrirlos y completarlos en tu repertorio.",
            )
        }
    }
}
