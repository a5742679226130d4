/*
 * Builds the app's object graph by hand, once per container: a single Room database, repositories
 * and ports over it, then use cases, editor gateways, `.oby` sharing and live-session pieces, each
 * handed the same shared instances. Property initializers run top to bottom, so every property
 * must stay below the ones it passes along; for example, the song use cases read `songs` and
 * `idGenerator`, which are declared above them. Session dependencies are not stored but built on
 * each `getSessionDependencies` call. Because `userDisplayName` is a getter, each call reads the
 * current local user name.
 */
package dev.selvadex.app

import android.content.Context

import androidx.room.Room

import dev.selvadex.app.lan.deviceLabel
import dev.selvadex.app.lan.loadOrCreateDeviceId
import dev.selvadex.app.local.AndroidLocalPreferences
import dev.selvadex.app.session.SessionDependencies
import dev.selvadex.app.update.MemoriaDeComprobaciones
import dev.selvadex.app.update.MemoriaEnPreferencias
import dev.selvadex.app.update.VersionInstalada
import dev.selvadex.app.update.versionInstaladaDeEstePaquete
import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.local.HelpPreferences
import dev.selvadex.application.local.LocalUserPreferences
import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ObyFileCodecPort
import dev.selvadex.application.port.PrecuentaPreferences
import dev.selvadex.application.port.ReferenceIndexPort
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.RepertoireViewPreferences
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TimeAudio
import dev.selvadex.application.port.TimingContentPort
import dev.selvadex.application.port.TransactionScope
import dev.selvadex.application.stats.StatisticsRepository
import dev.selvadex.application.usecase.AddSectionToSong
import dev.selvadex.application.usecase.AppendEventItem
import dev.selvadex.application.usecase.BuildEventTimeline
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.application.usecase.DeleteEvent
import dev.selvadex.application.usecase.DeleteMedley
import dev.selvadex.application.usecase.DeleteSong
import dev.selvadex.application.usecase.EventEditorGateway
import dev.selvadex.application.usecase.ExportEvent
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.GetEvent
import dev.selvadex.application.usecase.GetSong
import dev.selvadex.application.usecase.ImportEvent
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.application.usecase.MedleyEditorGateway
import dev.selvadex.application.usecase.PlanObyImport
import dev.selvadex.application.usecase.SaveEvent
import dev.selvadex.application.usecase.SaveSong
import dev.selvadex.application.usecase.SongEditorGateway
import dev.selvadex.application.usecase.ValidateEventContent
import dev.selvadex.audio.AudioTrackTimeAudio
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.adapters.UuidIdGenerator
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.db.ObyDatabaseFactory
import dev.selvadex.data.db.ObyDatabase_Impl
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomReferenceIndex
import dev.selvadex.data.repository.RoomRepertoireQuery
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.repository.RoomStatisticsRepository
import dev.selvadex.data.repository.RoomTimingContent
import dev.selvadex.data.serialization.CanonicalJson
import dev.selvadex.data.serialization.ObyFileCodec
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.feature.editor.EditorDependencies
import dev.selvadex.feature.events.EventDependencies
import dev.selvadex.feature.library.LibraryDependencies
import dev.selvadex.feature.share.DependenciasDeCompartir
import dev.selvadex.feature.share.LecturaDePlan

/**
 * Composición raíz de la app (DI manual). Construye cada pieza de datos una vez y
 * la reparte a las features (biblioteca, editor, eventos y compartir).
 */
public class AppContainer(context: Context) : LibraryDependencies, EditorDependencies, EventDependencies, DependenciasDeCompartir {
    /**
     * Room creates or opens a file with this name in the app's database directory, so a different
     * name opens a separate, empty database rather than the existing data.
     */
    private val databaseName: String = "selvadex.db"

    // Infraestructura de datos (Room).
    private val database: ObyDatabase = ObyDatabaseFactory.configure(
        Room.databaseBuilder<ObyDatabase>(context.applicationContext, databaseName) { ObyDatabase_Impl() },
    ).build()

    /**
     * Every Room-backed repository and port here wraps this same `database` instance, so they all
     * work on one shared database object, which `close` shuts down.
     */
    public val songs: SongRepository = RoomSongRepository(database)
    override val medleys: MedleyRepository = RoomMedleyRepository(database)
    override val events: EventRepository = RoomEventRepository(database)
    public val references: ReferenceIndexPort = RoomReferenceIndex(database)
    // Contenido con sus duraciones, para la línea de tiempo del evento y el editor de medleys.
    public val timingContent: TimingContentPort = RoomTimingContent(database)

    // Consulta del repertorio y transacción atómica.
    override val query: RepertoireQueryPort = RoomRepertoireQuery(database)
    /**
     * Built on the same database as the repositories. It is handed to `DeleteSong`, `ImportEvent`,
     * `ImportObyPackage` and `SongEditorGateway` together with those repositories.
     */
    public val transaction: TransactionScope = RoomTransactionScope(database)
    /**
     * `CanonicalJson` is a single object, so event export, event import and the session
     * dependencies all share one codec.
     */
    public val codec: ContentCodecPort = CanonicalJson

    // Estado local de la app (preferencias simples).
    private val androidPreferences = AndroidLocalPreferences(context)
    /**
     * One `AndroidLocalPreferences` object is exposed under several interfaces. `localPreferences`
     * and `localUser` are the same instance, and so are `helpPreferences` and `help`, so a value
     * written through one of them is read back through the other.
     */
    public val localPreferences: LocalUserPreferences = androidPreferences
    public val helpPreferences: HelpPreferences = androidPreferences
    // Preferencias de la precuenta.
    public val precuentaPreferences: PrecuentaPreferences = androidPreferences
    // Preferencias de vista del repertorio.
    override val viewPreferences: RepertoireViewPreferences = androidPreferences
    /**
     * This override satisfies a feature interface and points at the same object as
     * `localPreferences`. It is also the source that `userDisplayName` reads.
     */
    override val localUser: LocalUserPreferences = androidPreferences
    override val help: HelpPreferences = androidPreferences
    /**
     * Like the other Room repositories, this reads and writes through the shared database.
     */
    public override val statistics: StatisticsRepository = RoomStatisticsRepository(database)

    /**
     * A single generator is shared by every use case and gateway that creates ids.
     */
    private val idGenerator: IdGenerator = UuidIdGenerator()

    /**
     * Exposed as a function for the feature interfaces, and it returns the same instance on every
     * call.
     */
    override fun idGenerator(): IdGenerator = idGenerator

    // Casos de uso de canción.
    override val createSong: CreateSong = CreateSong(songs, idGenerator)
    /**
     * Gets the reference index, medleys, events and the transaction scope as well as `songs`, so
     * it must stay below all of them.
     */
    override val deleteSong: DeleteSong = DeleteSong(songs, references, medleys, events, transaction)
    /**
     * Unlike `DeleteSong`, it receives no transaction scope.
     */
    override val deleteMedley: DeleteMedley = DeleteMedley(medleys, references)
    override val deleteEvent: DeleteEvent = DeleteEvent(events)
    public val getSong: GetSong = GetSong(songs)
    public val saveSong: SaveSong = SaveSong(songs)
    override val createSection: CreateSection = CreateSection(idGenerator)
    public val addSectionToSong: AddSectionToSong = AddSectionToSong(songs, idGenerator)
    public val createMedley: CreateMedley = CreateMedley(medleys, songs, idGenerator)
    public val createEvent: CreateEvent = CreateEvent(events, songs, medleys, idGenerator)
    public val getEvent: GetEvent = GetEvent(events)
    public val saveEvent: SaveEvent = SaveEvent(events)
    public val appendEventItem: AppendEventItem = AppendEventItem(events, songs, medleys, idGenerator)
    public val validateEventContent: ValidateEventContent = ValidateEventContent(events, songs, medleys)
    public val exportEvent: ExportEvent = ExportEvent(events, songs, medleys, codec)
    public val importEvent: ImportEvent = ImportEvent(events, songs, medleys, codec, transaction)
    /**
     * This is the only use case here that reads `timingContent`, which supplies the content with
     * its durations.
     */
    public val buildEventTimeline: BuildEventTimeline = BuildEventTimeline(events, timingContent)

    // Compartir: paquetes `.oby`.
    override val planificarOby: PlanObyImport = PlanObyImport(songs, medleys, events)
    /**
     * The producer label is a fixed literal. It does not follow `versionInstalada`, which is read
     * from the installed package further down.
     */
    override val exportarOby: ExportOby = ExportOby(songs, medleys, events, ObyFileCodec, producer = "SelvaDex 1.0.0")
    /**
     * Takes the `planificarOby` instance declared just above, so the planner that the share
     * feature sees is the same one the import uses.
     */
    override val importarOby: ImportObyPackage = ImportObyPackage(songs, medleys, events, ObyFileCodec, planificarOby, transaction)
    /**
     * The same `ObyFileCodec` object that export and import were given.
     */
    override val codecOby: ObyFileCodecPort = ObyFileCodec

    // Compuertas de mutación para los editores.
    override val songGateway: SongEditorGateway =
        SongEditorGateway(songs, references, idGenerator, medleys, events, transaction)
    /**
     * Uses `query` instead of the song repository, plus `timingContent`, and it shares the id
     * generator with the other gateways.
     */
    override val medleyGateway: MedleyEditorGateway =
        MedleyEditorGateway(medleys, query, idGenerator, timingContent)
    /**
     * Like the medley gateway, it receives `query` and the shared id generator, but it gets no
     * transaction scope.
     */
    override val eventGateway: EventEditorGateway =
        EventEditorGateway(events, query, idGenerator)

    // Sesiones en vivo y su reloj monótono.
    private val timeSource: MonotonicTimeSource =
        object : MonotonicTimeSource {
            // `System.nanoTime` only measures elapsed intervals. Its origin is arbitrary, so
            // values are meaningful only when one is subtracted from another, never as wall-clock
            // time.
            override fun nanoTime(): Long = System.nanoTime()
        }
    /**
     * `liveSessions` and each `SessionDependencies` receive this same `timeSource`, so both
     * measure time on one clock.
     */
    public val liveSessions: LiveSessionGateway =
        LiveSessionGateway(events, songs, medleys, timeSource)

    // Audio con marca de tiempo sobre AudioTrack.
    public val timeAudio: TimeAudio =
        AudioTrackTimeAudio(context.applicationContext)

    // Identidad del dispositivo para las sesiones.
    private val applicationContext: Context = context.applicationContext
    /**
     * Read once when the container is built. `getSessionDependencies` wraps the raw value in
     * `DeviceId` on each call.
     */
    public val deviceId = loadOrCreateDeviceId(applicationContext)
    /**
     * Computed once at construction, unlike `userDisplayName`, which is read again on each access.
     */
    public val deviceLabel: String = deviceLabel()
    /** Identidad de este paquete instalado, para comprobar actualizaciones; null si no se lee. */
    public val versionInstalada: VersionInstalada? = versionInstaladaDeEstePaquete(applicationContext)
    /** Memoria de la última comprobación automática de actualizaciones. */
    public val memoriaDeComprobaciones: MemoriaDeComprobaciones = MemoriaEnPreferencias(applicationContext)
    // Nombre efectivo del usuario local.
    public val userDisplayName: String
        get() = localUser.localUser().effectiveName

    /**
     * Delegates to the default body of `DependenciasDeCompartir`. The qualified `super` picks that
     * interface's implementation.
     */
    override suspend fun leerPlan(encoded: String): LecturaDePlan =
        super<DependenciasDeCompartir>.leerPlan(encoded)

    /**
     * Construido bajo demanda: el contenedor da los repos y puertos, los datos del
     * dispositivo (device id/label, userDisplayName) y el reloj.
     */
    public fun getSessionDependencies(): SessionDependencies = SessionDependencies(
        context = applicationContext,
        deviceId = DeviceId(deviceId),
        deviceLabel = deviceLabel,
        userName = userDisplayName,
        sessions = liveSessions,
        audio = timeAudio,
        timeSource = timeSource,
        repertoire = query,
        events = events,
        songs = songs,
        medleys = medleys,
        codec = codec,
        precuenta = precuentaPreferences,
        importEvent = importEvent,
    )

    /**
     * Closes the one database that every Room-backed repository, port and use case in this
     * container was built on.
     */
    public fun close(): Unit = database.close()
}
