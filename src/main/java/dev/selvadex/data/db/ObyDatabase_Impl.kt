/*
 * Creates, checks and serves the SQLite schema behind ObyDatabase, a set of ten tables: songs with
 * their sections, chord events and cues, medleys with segments, events with items, and a
 * standalone executions table. Room asks createOpenDelegate for a delegate that builds the tables
 * on a fresh file, drops them when the schema is recreated, enables foreign keys on every open and
 * then compares each live table with the expected shape before the database is used. The same ten
 * table names appear in the create, drop, clear and invalidation-tracker lists. Keep all four in
 * step when a table is added or renamed. Each DAO is built on first request and then reused for
 * the life of this database object.
 */
package dev.selvadex.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ObyDatabase_Impl : ObyDatabase() {
  /**
   * Built on the first songDao() call and then returned again on every later call. Kotlin's
   * default lazy is synchronized, so concurrent first calls still end up sharing one SongDao_Impl,
   * which holds this database as its owner.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as _songDao, for medley access.
   */
  private val _medleyDao: Lazy<MedleyDao> = lazy {
    MedleyDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as _songDao, for event access.
   */
  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as _songDao, for execution-history access.
   */
  private val _executionDao: Lazy<ExecutionDao> = lazy {
    ExecutionDao_Impl(this)
  }

  /**
   * Supplies the object Room drives while opening the file. It creates tables on a new database,
   * drops them before a rebuild, runs onOpen after every successful open and validates the schema
   * through onValidateSchema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 3, which Room compares with the file's stored
    // version to decide whether migrations must run. The first hash is the identity written into
    // room_master_table below, and the two must stay equal or later opens will reject the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "f6759b8a85f3efe9c297b83536d2a926", "0fc6cc668cd57df61a52ffcd36f723a7") {
      // Runs only when the file has no schema yet. Every statement uses IF NOT EXISTS, so a
      // repeated run leaves existing tables and rows alone. Each referencing table is created
      // after the table it points to.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `baseTempo` INTEGER, `baseKey` TEXT, `audioRef` TEXT, `notes` TEXT, PRIMARY KEY(`id`))")
        // Deleting a song deletes its sections through ON DELETE CASCADE. That only happens while
        // foreign keys are switched on, which onOpen does for each connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sections` (`id` TEXT NOT NULL, `songId` TEXT NOT NULL, `position` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `customLabel` TEXT, `durationType` TEXT NOT NULL, `measureCount` INTEGER, `timeSignature` TEXT NOT NULL, `measureChangesJson` TEXT, `subdivisions` INTEGER NOT NULL, `repeatTimes` INTEGER NOT NULL, `tempoOverride` INTEGER, `keyOverride` TEXT, `audioRef` TEXT, `notes` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sections_songId` ON `sections` (`songId`)")
        // Within one song no two sections may share a position. Writing positions 0 and 1 into
        // each other's rows one at a time, for example, fails on the first update, so reordering
        // has to pass through positions that are free at every step.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sections_songId_position` ON `sections` (`songId`, `position`)")
        // rowId uses AUTOINCREMENT, so a deleted row's id is not handed out again. The cascade
        // from sections, together with the one from songs, means deleting a song also removes
        // every chord event of its sections.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chord_events` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sectionId` TEXT NOT NULL, `position` INTEGER NOT NULL, `measureIndex` INTEGER NOT NULL, `mtuInMeasure` INTEGER NOT NULL, `symbol` TEXT NOT NULL, `bassNote` TEXT, `label` TEXT, FOREIGN KEY(`sectionId`) REFERENCES `sections`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chord_events_sectionId` ON `chord_events` (`sectionId`)")
        // Cues attached to one section. Deleting the section, or its song through the two-level
        // cascade, removes them. declaredInSectionId is a plain nullable column with no foreign
        // key, so it is not checked against sections.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `section_cues` (`id` TEXT NOT NULL, `sectionId` TEXT NOT NULL, `scope` TEXT NOT NULL, `declaredInSectionId` TEXT, `destinationType` TEXT NOT NULL, `destinationValue` TEXT, `conditionType` TEXT NOT NULL, `conditionValue` TEXT, `anticipationMeasures` INTEGER NOT NULL, `outputJson` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sectionId`) REFERENCES `sections`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_section_cues_sectionId` ON `section_cues` (`sectionId`)")
        // The same column layout as section_cues, but keyed to a song instead of a section. These
        // rows cascade away directly with their song.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `song_default_cues` (`id` TEXT NOT NULL, `songId` TEXT NOT NULL, `scope` TEXT NOT NULL, `declaredInSectionId` TEXT, `destinationType` TEXT NOT NULL, `destinationValue` TEXT, `conditionType` TEXT NOT NULL, `conditionValue` TEXT, `anticipationMeasures` INTEGER NOT NULL, `outputJson` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_song_default_cues_songId` ON `song_default_cues` (`songId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medleys` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `tempoOverride` INTEGER, `keyOverride` TEXT, `notes` TEXT, PRIMARY KEY(`id`))")
        // Only medleyId is a foreign key here. sourceSongId, startSectionId and endSectionId are
        // unchecked text, so deleting a song neither removes nor blocks segments that name it or
        // its sections.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `segments` (`id` TEXT NOT NULL, `medleyId` TEXT NOT NULL, `position` INTEGER NOT NULL, `sourceSongId` TEXT NOT NULL, `startSectionId` TEXT NOT NULL, `endSectionId` TEXT NOT NULL, `repeatTimes` INTEGER NOT NULL, `transitionType` TEXT NOT NULL, `transitionValue` INTEGER, `transitionCueJson` TEXT, `tempoOverride` INTEGER, `keyOverride` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`medleyId`) REFERENCES `medleys`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_medleyId` ON `segments` (`medleyId`)")
        // One segment per position within a medley, with the same reordering constraint as
        // sections. The index on sourceSongId that follows makes it cheap to find the segments
        // drawn from a given song.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_segments_medleyId_position` ON `segments` (`medleyId`, `position`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_sourceSongId` ON `segments` (`sourceSongId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `date` TEXT, `notes` TEXT, PRIMARY KEY(`id`))")
        // Items cascade away with their event. targetKind and targetId point at some other row by
        // value only, with no foreign key, so the target can be deleted while items still name it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_items` (`id` TEXT NOT NULL, `eventId` TEXT NOT NULL, `position` INTEGER NOT NULL, `targetKind` TEXT NOT NULL, `targetId` TEXT NOT NULL, `displayName` TEXT, `notes` TEXT, `tempoOverride` INTEGER, `keyOverride` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`eventId`) REFERENCES `events`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_items_eventId` ON `event_items` (`eventId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_event_items_eventId_position` ON `event_items` (`eventId`, `position`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_items_targetId` ON `event_items` (`targetId`)")
        // The table has no foreign keys, so rows stay when the event or target they describe is
        // deleted. Event and target titles are stored as columns of the row itself rather than
        // looked up through a key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `executions` (`id` TEXT NOT NULL, `eventId` TEXT NOT NULL, `eventTitle` TEXT NOT NULL, `targetKind` TEXT NOT NULL, `targetId` TEXT NOT NULL, `targetTitle` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `finishedAtEpochMs` INTEGER NOT NULL, `partial` INTEGER NOT NULL, `extentPercent` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_executions_targetKind_targetId` ON `executions` (`targetKind`, `targetId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_executions_finishedAtEpochMs` ON `executions` (`finishedAtEpochMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_executions_eventId` ON `executions` (`eventId`)")
        // Room's bookkeeping table, holding the schema identity for later opens to compare
        // against. dropAllTables does not remove it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row, overwriting the stored hash if the row already
        // exists instead of failing on the primary key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f6759b8a85f3efe9c297b83536d2a926')")
      }

      // Removes the ten data tables but not room_master_table. Indices are dropped along with the
      // table they belong to, so they need no statements of their own.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `songs`")
        connection.execSQL("DROP TABLE IF EXISTS `sections`")
        connection.execSQL("DROP TABLE IF EXISTS `chord_events`")
        connection.execSQL("DROP TABLE IF EXISTS `section_cues`")
        connection.execSQL("DROP TABLE IF EXISTS `song_default_cues`")
        connection.execSQL("DROP TABLE IF EXISTS `medleys`")
        connection.execSQL("DROP TABLE IF EXISTS `segments`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `event_items`")
        connection.execSQL("DROP TABLE IF EXISTS `executions`")
      }

      // Runs after every successful open, not just the first one.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears the full-text sync triggers that Room keeps before any migration runs. No table
        // in this schema is declared as full-text, so these triggers come from Room's own
        // bookkeeping rather than from anything defined here.
        dropFtsSyncTriggers(connection)
      }

      // Left empty, so nothing extra happens after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Left empty, so nothing extra happens after migrations complete.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in a fixed order, from songs through executions. For each one it builds
      // the expected TableInfo from columns, foreign keys and indices, reads the live shape from
      // the connection and compares the two. The first mismatch ends the check with false and a
      // message naming the table, its row class and both shapes. Later tables are then never
      // examined. Only when all ten match is true returned.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, NOT NULL flag, position in the primary key,
        // expected default and origin. Here id is TEXT, required and first in the key, while a 0
        // in the fourth place, as for title below, means the column is not part of the key.
        _columnsSongs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("baseTempo", TableInfo.Column("baseTempo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("baseKey", TableInfo.Column("baseKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("audioRef", TableInfo.Column("audioRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the live table must have no foreign keys at all. The same holds for
        // the empty index set on the next line.
        val _foreignKeysSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs, _indicesSongs)
        // read queries the live table's definition from the connection, so the check reflects the
        // file as it actually is, not the SQL above.
        val _existingSongs: TableInfo = read(connection, "songs")
        // Equality covers the table name, every column, every foreign key and every index. An
        // extra, missing or altered item in any of them fails the check.
        if (!_infoSongs.equals(_existingSongs)) {
          // The message joins a header line, the expected TableInfo and the found TableInfo, each
          // rendered through its string form, so the difference can be read directly from the
          // failure text.
          return ValidationResult(false, """
              |songs(dev.selvadex.data.entity.SongRow).
              | Expected:
              |""".trimMargin() + _infoSongs + """
              | Found:
              |""".trimMargin() + _existingSongs)
        }
        val _columnsSections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSections.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("songId", TableInfo.Column("songId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("customLabel", TableInfo.Column("customLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("durationType", TableInfo.Column("durationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("measureCount", TableInfo.Column("measureCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("timeSignature", TableInfo.Column("timeSignature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("measureChangesJson", TableInfo.Column("measureChangesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("subdivisions", TableInfo.Column("subdivisions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("repeatTimes", TableInfo.Column("repeatTimes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("tempoOverride", TableInfo.Column("tempoOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("keyOverride", TableInfo.Column("keyOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("audioRef", TableInfo.Column("audioRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Foreign key arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns. They must match the CASCADE and NO ACTION clauses in
        // createAllTables exactly.
        _foreignKeysSections.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", listOf("songId"), listOf("id")))
        val _indicesSections: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders, with one order per
        // column. Unique is false here and true on the next line, which matches the CREATE INDEX
        // versus CREATE UNIQUE INDEX statements above.
        _indicesSections.add(TableInfo.Index("index_sections_songId", false, listOf("songId"), listOf("ASC")))
        _indicesSections.add(TableInfo.Index("index_sections_songId_position", true, listOf("songId", "position"), listOf("ASC", "ASC")))
        val _infoSections: TableInfo = TableInfo("sections", _columnsSections, _foreignKeysSections,
            _indicesSections)
        val _existingSections: TableInfo = read(connection, "sections")
        if (!_infoSections.equals(_existingSections)) {
          return ValidationResult(false, """
              |sections(dev.selvadex.data.entity.SectionRow).
              | Expected:
              |""".trimMargin() + _infoSections + """
              | Found:
              |""".trimMargin() + _existingSections)
        }
        val _columnsChordEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // rowId is the only integer primary key in the schema, position 1, NOT NULL, matching its
        // declaration in createAllTables.
        _columnsChordEvents.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("sectionId", TableInfo.Column("sectionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("measureIndex", TableInfo.Column("measureIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("mtuInMeasure", TableInfo.Column("mtuInMeasure", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("bassNote", TableInfo.Column("bassNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordEvents.put("label", TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChordEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Points at sections rather than songs, which is the link that makes chord events cascade
        // two levels down from a song.
        _foreignKeysChordEvents.add(TableInfo.ForeignKey("sections", "CASCADE", "NO ACTION",
            listOf("sectionId"), listOf("id")))
        val _indicesChordEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChordEvents.add(TableInfo.Index("index_chord_events_sectionId", false,
            listOf("sectionId"), listOf("ASC")))
        val _infoChordEvents: TableInfo = TableInfo("chord_events", _columnsChordEvents,
            _foreignKeysChordEvents, _indicesChordEvents)
        val _existingChordEvents: TableInfo = read(connection, "chord_events")
        if (!_infoChordEvents.equals(_existingChordEvents)) {
          return ValidationResult(false, """
              |chord_events(dev.selvadex.data.entity.ChordEventRow).
              | Expected:
              |""".trimMargin() + _infoChordEvents + """
              | Found:
              |""".trimMargin() + _existingChordEvents)
        }
        // Expected shape of section_cues. Its nullable columns are the ones declared without NOT
        // NULL in createAllTables: declaredInSectionId, destinationValue and conditionValue.
        val _columnsSectionCues: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSectionCues.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("sectionId", TableInfo.Column("sectionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("declaredInSectionId", TableInfo.Column("declaredInSectionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("destinationType", TableInfo.Column("destinationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("destinationValue", TableInfo.Column("destinationValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("conditionType", TableInfo.Column("conditionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("conditionValue", TableInfo.Column("conditionValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("anticipationMeasures", TableInfo.Column("anticipationMeasures", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSectionCues.put("outputJson", TableInfo.Column("outputJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSectionCues: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The only foreign key expected on section_cues. declaredInSectionId must not gain one
        // here unless createAllTables gains it too, or validation will fail.
        _foreignKeysSectionCues.add(TableInfo.ForeignKey("sections", "CASCADE", "NO ACTION",
            listOf("sectionId"), listOf("id")))
        val _indicesSectionCues: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSectionCues.add(TableInfo.Index("index_section_cues_sectionId", false, listOf("sectionId"),
            listOf("ASC")))
        val _infoSectionCues: TableInfo = TableInfo("section_cues", _columnsSectionCues, _foreignKeysSectionCues,
            _indicesSectionCues)
        val _existingSectionCues: TableInfo = read(connection, "section_cues")
        if (!_infoSectionCues.equals(_existingSectionCues)) {
          return ValidationResult(false, """
              |section_cues(dev.selvadex.data.entity.SectionCueRow).
              | Expected:
              |""".trimMargin() + _infoSectionCues + """
              | Found:
              |""".trimMargin() + _existingSectionCues)
        }
        // Expected shape of song_default_cues, column for column the same as section_cues. It
        // differs only in songId and in its foreign key to songs.
        val _columnsSongDefaultCues: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSongDefaultCues.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("songId", TableInfo.Column("songId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("declaredInSectionId", TableInfo.Column("declaredInSectionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("destinationType", TableInfo.Column("destinationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("destinationValue", TableInfo.Column("destinationValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("conditionType", TableInfo.Column("conditionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("conditionValue", TableInfo.Column("conditionValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("anticipationMeasures", TableInfo.Column("anticipationMeasures", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongDefaultCues.put("outputJson", TableInfo.Column("outputJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongDefaultCues: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSongDefaultCues.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION",
            listOf("songId"), listOf("id")))
        val _indicesSongDefaultCues: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSongDefaultCues.add(TableInfo.Index("index_song_default_cues_songId", false,
            listOf("songId"), listOf("ASC")))
        val _infoSongDefaultCues: TableInfo = TableInfo("song_default_cues", _columnsSongDefaultCues,
            _foreignKeysSongDefaultCues, _indicesSongDefaultCues)
        val _existingSongDefaultCues: TableInfo = read(connection, "song_default_cues")
        if (!_infoSongDefaultCues.equals(_existingSongDefaultCues)) {
          return ValidationResult(false, """
              |song_default_cues(dev.selvadex.data.entity.SongCueRow).
              | Expected:
              |""".trimMargin() + _infoSongDefaultCues + """
              | Found:
              |""".trimMargin() + _existingSongDefaultCues)
        }
        // Medleys, like songs and events, are expected with no foreign keys and no indices.
        val _columnsMedleys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedleys.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedleys.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedleys.put("tempoOverride", TableInfo.Column("tempoOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedleys.put("keyOverride", TableInfo.Column("keyOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedleys.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedleys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedleys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedleys: TableInfo = TableInfo("medleys", _columnsMedleys, _foreignKeysMedleys,
            _indicesMedleys)
        val _existingMedleys: TableInfo = read(connection, "medleys")
        if (!_infoMedleys.equals(_existingMedleys)) {
          return ValidationResult(false, """
              |medleys(dev.selvadex.data.entity.MedleyRow).
              | Expected:
              |""".trimMargin() + _infoMedleys + """
              | Found:
              |""".trimMargin() + _existingMedleys)
        }
        // Expected shape of segments. transitionValue, transitionCueJson, tempoOverride and
        // keyOverride are the nullable columns.
        val _columnsSegments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSegments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("medleyId", TableInfo.Column("medleyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("sourceSongId", TableInfo.Column("sourceSongId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("startSectionId", TableInfo.Column("startSectionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("endSectionId", TableInfo.Column("endSectionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("repeatTimes", TableInfo.Column("repeatTimes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("transitionType", TableInfo.Column("transitionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("transitionValue", TableInfo.Column("transitionValue", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("transitionCueJson", TableInfo.Column("transitionCueJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("tempoOverride", TableInfo.Column("tempoOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSegments.put("keyOverride", TableInfo.Column("keyOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSegments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Only medleyId is listed, so the check also requires that sourceSongId and the section
        // columns have no foreign key in the live table.
        _foreignKeysSegments.add(TableInfo.ForeignKey("medleys", "CASCADE", "NO ACTION",
            listOf("medleyId"), listOf("id")))
        val _indicesSegments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSegments.add(TableInfo.Index("index_segments_medleyId", false, listOf("medleyId"),
            listOf("ASC")))
        // A unique two-column index whose columns and orders must appear in this exact order:
        // medleyId, then position.
        _indicesSegments.add(TableInfo.Index("index_segments_medleyId_position", true,
            listOf("medleyId", "position"), listOf("ASC", "ASC")))
        _indicesSegments.add(TableInfo.Index("index_segments_sourceSongId", false,
            listOf("sourceSongId"), listOf("ASC")))
        val _infoSegments: TableInfo = TableInfo("segments", _columnsSegments, _foreignKeysSegments,
            _indicesSegments)
        val _existingSegments: TableInfo = read(connection, "segments")
        if (!_infoSegments.equals(_existingSegments)) {
          return ValidationResult(false, """
              |segments(dev.selvadex.data.entity.SegmentRow).
              | Expected:
              |""".trimMargin() + _infoSegments + """
              | Found:
              |""".trimMargin() + _existingSegments)
        }
        // Events carry a nullable date column stored as TEXT. No foreign key or index is expected
        // on the table.
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("date", TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return ValidationResult(false, """
              |events(dev.selvadex.data.entity.EventRow).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        // Expected shape of event_items. Of its three indices, only the one on eventId and
        // position is unique.
        val _columnsEventItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEventItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("targetKind", TableInfo.Column("targetKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("tempoOverride", TableInfo.Column("tempoOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventItems.put("keyOverride", TableInfo.Column("keyOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEventItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEventItems.add(TableInfo.ForeignKey("events", "CASCADE", "NO ACTION",
            listOf("eventId"), listOf("id")))
        val _indicesEventItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEventItems.add(TableInfo.Index("index_event_items_eventId", false, listOf("eventId"),
            listOf("ASC")))
        _indicesEventItems.add(TableInfo.Index("index_event_items_eventId_position", true,
            listOf("eventId", "position"), listOf("ASC", "ASC")))
        // A non-unique index on targetId, the column used to point at an item's target.
        _indicesEventItems.add(TableInfo.Index("index_event_items_targetId", false, listOf("targetId"),
            listOf("ASC")))
        val _infoEventItems: TableInfo = TableInfo("event_items", _columnsEventItems, _foreignKeysEventItems,
            _indicesEventItems)
        val _existingEventItems: TableInfo = read(connection, "event_items")
        if (!_infoEventItems.equals(_existingEventItems)) {
          return ValidationResult(false, """
              |event_items(dev.selvadex.data.entity.EventItemRow).
              | Expected:
              |""".trimMargin() + _infoEventItems + """
              | Found:
              |""".trimMargin() + _existingEventItems)
        }
        // Expected shape of executions. Every column is NOT NULL, including the two
        // epoch-millisecond timestamps, partial and extentPercent.
        val _columnsExecutions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExecutions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("eventTitle", TableInfo.Column("eventTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("targetKind", TableInfo.Column("targetKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("targetTitle", TableInfo.Column("targetTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("finishedAtEpochMs", TableInfo.Column("finishedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("partial", TableInfo.Column("partial", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExecutions.put("extentPercent", TableInfo.Column("extentPercent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty because executions declares no foreign keys in createAllTables. The three indices
        // that follow are all non-unique.
        val _foreignKeysExecutions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExecutions: MutableSet<TableInfo.Index> = mutableSetOf()
        // The composite index lists targetKind before targetId, matching the CREATE INDEX order.
        _indicesExecutions.add(TableInfo.Index("index_executions_targetKind_targetId", false,
            listOf("targetKind", "targetId"), listOf("ASC", "ASC")))
        _indicesExecutions.add(TableInfo.Index("index_executions_finishedAtEpochMs", false,
            listOf("finishedAtEpochMs"), listOf("ASC")))
        _indicesExecutions.add(TableInfo.Index("index_executions_eventId", false, listOf("eventId"),
            listOf("ASC")))
        val _infoExecutions: TableInfo = TableInfo("executions", _columnsExecutions, _foreignKeysExecutions,
            _indicesExecutions)
        val _existingExecutions: TableInfo = read(connection, "executions")
        if (!_infoExecutions.equals(_existingExecutions)) {
          return ValidationResult(false, """
              |executions(dev.selvadex.data.entity.ExecutionRow).
              | Expected:
              |""".trimMargin() + _infoExecutions + """
              | Found:
              |""".trimMargin() + _existingExecutions)
        }
        // Reached only after all ten comparisons have passed. The null message signals that there
        // is nothing to report.
        return ValidationResult(true, null)
      }
    }
    // The delegate is built fresh on each call, and nothing in this class keeps a reference to it.
    return _openDelegate
  }

  /**
   * Deletes every row of the ten tables in one transaction, with foreign keys taken into account;
   * the schema itself stays.
   */
  public override fun clearAllTables() {
    // The leading true tells Room that the schema has foreign keys, so clearing has to take them
    // into account. The list names all ten tables and must be kept in step with createAllTables.
    super.performClear(true, "songs", "sections", "chord_events", "section_cues",
        "song_default_cues", "medleys", "segments", "events", "event_items", "executions")
  }

  /**
   * Builds the tracker that tells observers when one of these tables changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema declares no full-text shadow tables and no views.
    // Only the ten named base tables are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "sections", "chord_events",
        "section_cues", "song_default_cues", "medleys", "segments", "events", "event_items",
        "executions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can make
   * sure those converters are available when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MedleyDao::class, MedleyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EventDao::class, EventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExecutionDao::class, ExecutionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes have to be supplied when the database
   * is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are declared here, so the list is always empty. Moving from an older
   * schema version therefore relies only on the migrations and settings Room was given elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // The map of supplied specs is not read, because there are no auto-migrations for it to
    // configure.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the one lazily built SongDao_Impl, creating it on the first call. The three accessors
   * below work the same way for their own DAOs.
   */
  public override fun songDao(): SongDao = _songDao.value

  public override fun medleyDao(): MedleyDao = _medleyDao.value

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun executionDao(): ExecutionDao = _executionDao.value
}
