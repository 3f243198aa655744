package dev.calbevik.core.util.storage

import dev.calbevik.core.model.metadata.BasicProjectInfo
import dev.calbevik.core.model.metadata.LogExtraInfo
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.model.sarif.SarifLogVersion
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.core.util.storage.model.Constants
import dev.calbevik.core.util.storage.model.ResolvedScanRecord
import dev.calbevik.core.util.storage.model.StorageMetadataRecord
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * [SarifStorage] is a file based storage of SARIF logs.
 * The SARIF logs are stored with a custom schema that adds additional metadata.
 * The custom schema embeds data in ``SarifLog.inlineExternalProperties`` and ``Run.properties``.
 * It is meant to promote immutability after creation (stored files are unlikely to be updated).
 *
 * While it does not require a specific file structure, this is the file structure and naming used by Calbevik:
 * ```
 * $storageDir
 *  |--$storageMetaFile
 *  |--${uuid}.sarif.json
 *  ...
 *  |--${uuid}.sarif.json
 * ```
 *
 * #### Provided by default:
 * - Usage of schemastore's SARIF schema version is maintained via the [SarifLog.schema] property.
 * - Overwriting files via [storeReport] should never happen since unique Uuids are generated for each entry.
 *
 */
class SarifStorage(
    private val storageDir: String = "calbevik-storage",
    private val storageMetaFile: String = "metadata.json",
    private val maxDepth: Int = 5,
    private val logger: KLogger = KotlinLogging.logger {}
){
    private fun resolveMetadataFile(): Path = Path(storageDir, storageMetaFile)

    private fun resolveReportFile(fileName: String): Path {
        return Path(storageDir, "$fileName.sarif.json")
    }

    private fun readSarifLog(path: Path): SarifLog {
        val sarifContents = SystemFileSystem.source(path).buffered().use { sr ->
            sr.readString()
        }
        return CommonUtils.defaultJson.decodeFromString<SarifLog>(sarifContents)
    }

    private fun readReport(key: String): SarifLog = readSarifLog(resolveReportFile(key))

    private fun readMetadata(): Map<String, StorageMetadataRecord> {
        val file = resolveMetadataFile()
        // A missing index file counts as empty, so the first store creates it.
        if (!SystemFileSystem.exists(file)) return Constants.METADATA_EMPTY

        val rawMetadata = SystemFileSystem.source(file).buffered().use { sr -> sr.readString() }
        return CommonUtils
            .defaultJson
            .decodeFromString(MapSerializer(String.serializer(), StorageMetadataRecord.serializer()), rawMetadata)
    }

    private fun writeMetadata(metadata: Map<String, StorageMetadataRecord>) {
        val file = resolveMetadataFile()
        // mustCreate is false, so an existing directory is accepted. A path with no parent needs
        // no directory.
        file.parent?.let {
            SystemFileSystem.createDirectories(it, false)
        }

        SystemFileSystem.sink(file).buffered().use { sr ->
            sr.writeString(
                CommonUtils
                    .defaultJson
                    .encodeToString(
                        MapSerializer(String.serializer(), StorageMetadataRecord.serializer()),
                        metadata
                    )
            )
        }
    }

    /**
     * [storeReport] persists [sarifRuns] as a new entry in storage and registers it with metadata.
     *
     * @param projectName Resolved name of the project being scanned.
     * @param projectVersion Version of the project being scanned, if known.
     * @param aliases Aliases found for the project.
     * @param components Project components.
     * */
    fun storeReport(
        projectName: String,
        projectVersion: String? = null,
        aliases: Set<BasicProjectInfo> = emptySet(),
        components: Map<ScanTarget, BasicProjectInfo> = emptyMap(),
        sarifRuns: Collection<Run> = emptySet()
    ) {
        // A composite project may be stored without runs, but an entry with neither runs nor
        // components has nothing to resolve later.
        if (sarifRuns.isEmpty() && components.isEmpty())
            throw IllegalArgumentException("Project must have whether runs or components")

        val currentUuid = Uuid.random()
        val currentUuidStr = currentUuid.toString()
        // The whole index is read here and written back in full at the end, under the new UUID
        // key.
        val metadata = readMetadata().toMutableMap()

        // Random UUIDs are not expected to collide.
        if (metadata[currentUuidStr] != null) {
            // An Error is thrown rather than an exception, so handlers that catch only Exception
            // do not swallow it.
            throw Error("Unexpected: existing UUID '$currentUuidStr'")
        }

        val timestamp = sarifRuns
            .mapNotNull { it.invocations }
            .flatten()
            .mapNotNull { it.endTimeUtc }
            .toList()
            .run {
                // The timestamp is the latest endTimeUtc across all invocations of all runs, so
                // runs ending at 10:00 and 10:05 give 10:05. When no invocation carries an end
                // time, including when there are no runs, the store time is used instead.
                maxOrNull() ?: Clock.System.now()
            }

        // Append metadata to be saved along the log.
        val metadataLogExtraInfo = LogExtraInfo(
            timestamp = timestamp,
            name = projectName,
            version = projectVersion,
            aliases = aliases,
            components = components,
        )

        // The log metadata becomes a single field of inlineExternalProperties, which is the key
        // readers look for.
        val inlineExtraInfo = JsonObject(mapOf(metadataLogExtraInfo.asJsonField()))

        val sarifLog = SarifLog(
            schema = "https://json.schemastore.org/sarif-2.1.0.json",
            version = SarifLogVersion._2_1_0,
            runs = sarifRuns,
            inlineExternalProperties = inlineExtraInfo
        )

        val reportFile = resolveReportFile(currentUuidStr)
        reportFile.parent?.let {
            SystemFileSystem.createDirectories(it, false)
        }

        // The report is written before the index entry. If a later step fails, the file stays on
        // disk, but getAll and the other lookups never list it.
        SystemFileSystem.sink(reportFile).buffered().use { sr ->
            sr.writeString(
                CommonUtils
                    .defaultJson
                    .encodeToString(SarifLog.serializer(), sarifLog)
            )
        }

        // Runs whose property bag yields no RunExtraInfo are left out. The set collapses identical
        // entries.
        val metadataRunExtraInfo = sarifRuns
            .mapNotNull { RunExtraInfo.fromPropertyBag(it.properties) }
            .toSet()

        // This is one flag for the whole entry, taken from all its runs together. getAll hides
        // entries where it is false unless successfulOnly is off.
        val isSuccessful = !CommonUtils.hasErrors(sarifRuns)

        metadata[currentUuidStr] = StorageMetadataRecord(
            logExtraInfo = metadataLogExtraInfo,
            runExtraInfo = metadataRunExtraInfo,
            isSuccessful = isSuccessful
        )

        writeMetadata(metadata)
    }

    /**
     * [getAll] offers a simple way to browse this instance of [SarifStorage].
     * A caller may use the [name] and [version] parameters to pin global browsing to a single project.
     *
     * @throws [IllegalArgumentException] when [name] is `null` and [version] is not `null`.
     * */
    fun getAll(
        name: String? = null,
        version: String? = null,
        successfulOnly: Boolean = true
    ): Map<String, StorageMetadataRecord> {
        // A version on its own would match across unrelated projects, so a name is required with
        // it.
        if (name == null && version != null) throw IllegalArgumentException("Name must be provided with version")

        return readMetadata()
            .filter { successfulOnly && it.value.isSuccessful || !successfulOnly  }
            .filter { name == null || it.value.logExtraInfo.name.contentEquals(name, ignoreCase = true) }
            .filter { version == null || it.value.logExtraInfo.version.contentEquals(version, ignoreCase = true) }
    }

    /**
     * [getLatestRecord] selects the most recent metadata entry matching [name] and [version] if one exists.
     * */
    fun getLatestRecord(
        name: String,
        version: String?,
        successfulOnly: Boolean = true
    ): Pair<String, StorageMetadataRecord>? =
        with(Extensions) { getAll(name, version, successfulOnly).latestOrNull() }

    /**
     * [getLatestScanRecords] returns the most recent record per scanner for the project matching [name] and [version].
     * A record is what we define as mosaic-specific metadata assigned to a [Run]'s property key in
     * ``SarifLog.runs.properties``. Moreover, each record describes a scan by pinpointing the scanner.
     * The returned records are ordered from most-to-least recent.
     * */
    fun getLatestScanRecords(
        name: String,
        version: String?,
        successfulOnly: Boolean = true
    ): Collection<Triple<String, LogExtraInfo, RunExtraInfo>> =
        getAll(name, version, successfulOnly).flatMap { r ->
            r.value.runExtraInfo.map { Triple(r.key, r.value.logExtraInfo, it) }
        }
            .sortedByDescending { it.second.timestamp }
            .distinctBy { it.third.scanner?.uppercase() }

    /**
     * [resolveLatestScans] is like [getLatestScanRecords] since it returns runs and their metadata given a
     * [name] and [version] combination. It is however very different in what it returns and in what depth it searches.
     * Runs with errors are discarded.
     * */
    fun resolveLatestScans(
        name: String,
        version: String? = null,
        successfulOnly: Boolean = true,
        depth: Int = 0
    ): Collection<ResolvedScanRecord>? {
        // The depth limit stops component chains that loop back on themselves. Returning null lets
        // the caller log the problem and drop this branch through mapNotNull.
        if (depth > maxDepth) {
            logger.warn(marker = SarifLogger.Marker.EXECUTION) {
                "Reached max depth of $depth while resolving project component scan results. " +
                        "Resolution stops here, please report this issue."
            }

            return null
        }

        // 1. Get the metadata.
        val targetMetadataRecord = getLatestRecord(name, version, successfulOnly)?.second ?: return null
        // 2.1. Either the target is composed of components. Resolve each project.
        if (targetMetadataRecord.logExtraInfo.components.isNotEmpty()) {
            logger.debug(marker = SarifLogger.Marker.EXECUTION) {
                val projectName = targetMetadataRecord.logExtraInfo.name
                val projectVersion = targetMetadataRecord.logExtraInfo.version
                    ?: targetMetadataRecord.logExtraInfo.timestamp

                "$projectName @ $projectVersion is a complex project. " +
                        "Resolving component scans starting with the latest stored metadata."
            }

            // A composite project returns only its components' scans, flattened together. Its own
            // runs are not read here.
            return targetMetadataRecord
                .logExtraInfo
                .components
                .values
                .mapNotNull { project ->
                    val result = resolveLatestScans(project.name, project.version, successfulOnly, depth + 1)
                    if (result == null)
                        logger.warn(marker = SarifLogger.Marker.EXECUTION) {
                            "Could not resolve reports for project $name @ $version"
                        }

                    result
                }
                .flatten()
        }

        // 2.2. The target is a component. Find sibling records.
        logger.debug(marker = SarifLogger.Marker.EXECUTION) {
            val projectName = targetMetadataRecord.logExtraInfo.name
            val projectVersion = targetMetadataRecord.logExtraInfo.version
                ?: targetMetadataRecord.logExtraInfo.timestamp

            "$projectName @ $projectVersion is a component. " +
                    "Resolving sibling scans."
        }

        // The stored name and version are used again, so the lookup still matches the same entries
        // whatever case the caller used.
        return getLatestScanRecords(
            targetMetadataRecord.logExtraInfo.name,
            targetMetadataRecord.logExtraInfo.version,
            successfulOnly
        )
            .flatMap { (uuid, metadata, runMetadata) ->
                readReport(uuid)
                    .runs
                    .filterNot { CommonUtils.hasErrors(it) }
                    .map { ResolvedScanRecord(metadata, runMetadata, it) }
            }
    }
}
