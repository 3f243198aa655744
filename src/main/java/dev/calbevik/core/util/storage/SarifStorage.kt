/*
 * Keeps SARIF reports as JSON files in one directory, each named by a random UUID, plus a single
 * metadata JSON map from each UUID to the project info, run info and success flag of its report.
 * storeReport writes the report file first, then reads, extends and rewrites the whole metadata
 * map. The query methods reread the metadata from disk on every call and filter it, and
 * getLatestRecord and getLatestScanRecords build on getAll. resolveLatestScans follows component
 * references recursively, to at most maxDepth levels, and then rereads the chosen report files to
 * return their matching runs.
 */
package dev.calbevik.core.util.storage

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Invocation
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.model.sarif.SarifLogVersion
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.logging.SarifLogger.Marker.EXECUTION
import dev.calbevik.core.util.storage.Extensions.latestOrNull
import dev.calbevik.core.util.storage.model.Constants
import dev.calbevik.core.util.storage.model.ResolvedScanRecord
import dev.calbevik.core.util.storage.model.StorageMetadataRecord

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Clock
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlin.uuid.Uuid

/**
 * storageDir is joined with the metadata and report file names, so all files sit directly in that
 * directory, and maxDepth limits the recursion of resolveLatestScans.
 */
class SarifStorage(
    private val storageDir: String = "calbevik-storage",
    private val storageMetaFile: String = "metadata.json",
    private val maxDepth: Int = 5,
    private val logger: KLogger = KotlinLogging.logger { }
) {
    private fun resolveMetadataFile() = Path(storageDir, storageMetaFile)

    // A key "abc" maps to storageDir/abc.sarif.json, and storeReport uses the generated UUID as
    // this key.
    private fun resolveReportFile(fileName: String) = Path(storageDir, "$fileName.sarif.json")

    // Reads the whole file into one string and decodes it with CommonUtils.defaultJson, so a file
    // that does not parse throws instead of returning a partial log.
    private fun readSarifLog(path: Path): SarifLog {
        return SystemFileSystem.source(path).buffered().use { source ->
            CommonUtils.defaultJson
                .decodeFromString(string = source.readString())
        }
    }

    private fun readReport(key: String): SarifLog {
        return readSarifLog(resolveReportFile(key))
    }

    // A missing metadata file counts as an empty store, so the first storeReport starts from
    // Constants.METADATA_EMPTY, while a file that exists but does not parse throws.
    private fun readMetadata(): Map<String, StorageMetadataRecord> {
        val metaFile = resolveMetadataFile()
        return if (!SystemFileSystem.exists(metaFile))
            Constants.METADATA_EMPTY
        else
            SystemFileSystem.source(metaFile).buffered().use { source ->
                CommonUtils.defaultJson.decodeFromString(
                    deserializer = MapSerializer(String.serializer(), StorageMetadataRecord.serializer()),
                    string = source.readString()
                )
            }
    }

    // Overwrites the file with the complete map, so callers must pass every entry they want to
    // keep, not just new ones.
    private fun writeMetadata(metadataMap: Map<String, StorageMetadataRecord>) {
        val file = resolveMetadataFile()
        if (file.parent != null)
            // The directory is created first so the first write works before storageDir exists,
            // and mustCreate = false allows it to exist already.
            SystemFileSystem.createDirectories(path = file.parent!!, mustCreate = false)

        SystemFileSystem.sink(file).buffered().use { sink ->
            sink.writeString(
                CommonUtils.defaultJson.encodeToString(
                    serializer = MapSerializer(String.serializer(), StorageMetadataRecord.serializer()),
                    value = metadataMap
                )
            )
        }
    }

    fun storeReport(
        projectName: String,
        projectVersion: String? = null,
        aliases: Set<String> = emptySet(),
        components: Set<ComponentReference> = emptySet(),
        sarifRuns: Collection<Run> = emptySet()
    ) {
        // At least one of runs or components must be non-empty, otherwise an
        // IllegalArgumentException is thrown before anything is written.
        require(sarifRuns.isNotEmpty() || components.isNotEmpty()) {
            "Project must have whether runs or components"
        }

        val uuid = Uuid.random().toString()
        val metadata = readMetadata().toMutableMap()
        // The new key must not already be in the metadata, or the old entry would be overwritten.
        if (metadata[uuid] != null)
            throw Error("Unexpected: existing UUID '$uuid'")

        // Groups references by lowercased name and version, so "Lib"@"1.0" and "lib"@"1.0" become
        // one reference that keeps the first one's spelling and the union of both alias sets, and
        // two null versions fall into the same group.
        fun Set<ComponentReference>.filterDistinctRefs(): Set<ComponentReference> {
            return groupBy { it.name.lowercase() to it.version?.lowercase() }
                .map { (_, componentRefs) ->
                    if (componentRefs.size == 1)
                        componentRefs.first()
                    else // if at least two component refs have this name-version combination we will combine them by merging aliases.
                        ComponentReference.create(componentRefs.first().name, componentRefs.first().version,
                            aliases = componentRefs.flatMap(ComponentReference::aliases).toSet()
                        )
                }
                .toSet()
        }

        // The stored timestamp is the latest endTimeUtc over all invocations of all runs, and it
        // falls back to the current time when there is none, for example for a report with only
        // components.
        val latestInvocationEndDate = sarifRuns
            .mapNotNull(Run::invocations)
            .flatten()
            .mapNotNull(Invocation::endTimeUtc)
            .maxOrNull()
            ?: Clock.System.now()
        val filteredComponents = components.filterDistinctRefs()
        // The sizes differ only when the case-insensitive grouping merged some references.
        if (filteredComponents.size != components.size)
            logger.warn(marker = EXECUTION) { "Components list has changed while saving project metadata. This usually happens when the same component was referred more than once" }

        val logExtraInfo = ComponentReference.LogExtraInfo(
            name = projectName,
            version = projectVersion,
            aliases = aliases,
            components = filteredComponents,
            timestamp = latestInvocationEndDate,
        )

        // The project info travels inside the report as one field of the log's property bag, next
        // to the unchanged runs.
        val reportSarifLog = SarifLog(
            version = SarifLogVersion._2_1_0,
            runs = sarifRuns,
            `$schema` = "https://json.schemastore.org/sarif-2.1.0.json",
            properties = JsonObject(mapOf(logExtraInfo.asJsonField()))
        )
        // Store report
        val reportFile = resolveReportFile(uuid)
        if (reportFile.parent != null)
            SystemFileSystem.createDirectories(path = reportFile.parent!!, mustCreate = false)

        SystemFileSystem.sink(path = reportFile)
            .buffered()
            .use { sink ->
                sink.writeString(
                    CommonUtils.defaultJson.encodeToString(
                        serializer = SarifLog.serializer(),
                        value = reportSarifLog
                    )
                )
            }

        // Runs whose property bag yields no RunExtraInfo add nothing, and equal infos collapse in
        // the set.
        val runExtraInfos = sarifRuns.mapNotNull {
            RunExtraInfo.fromPropertyBag(it.properties)
        }.toSet()
        // The metadata entry is added only after the report file has been written, so every key in
        // the map names a report file that exists.
        metadata[uuid] = StorageMetadataRecord(
            logExtraInfo = logExtraInfo,
            runExtraInfo = runExtraInfos,
            isSuccessful = sarifRuns.run(CommonUtils::hasErrors).not()
        )
        // Store metadata
        writeMetadata(metadata)
    }

    // Returns entries keyed by report UUID, and name and version match case-insensitively. A null
    // version means any version. A given version does not match entries whose stored version is
    // null.
    fun getAll(
        name: String? = null,
        version: String? = null,
        successfulOnly: Boolean = true
    ): Map<String, StorageMetadataRecord> {
        require(version == null || name != null) {
            "Name must be provided with version"
        }
        val metadata = readMetadata()
        return metadata
            .filter { (_, entry) -> (if (successfulOnly) entry.isSuccessful else true) }
            .filter { (_, entry) -> name == null || entry.logExtraInfo.name.equals(name, ignoreCase = true) }
            .filter { (_, entry) -> version == null || entry.logExtraInfo.version.equals(version, ignoreCase = true) }
    }

    // The result is destructured as a key and record pair by resolveLatestScans.
    fun getLatestRecord(
        name: String,
        version: String? = null,
        successfulOnly: Boolean = true,
    ) = with(getAll(name, version, successfulOnly)) {
        latestOrNull()
    }

    // Flattens each report into one triple per run info, sorts the triples newest report first and
    // keeps the first per uppercased scanner. For example, with scanner "Semgrep" in a report at
    // T1 and "semgrep" in one at T2 > T1, only the T2 triple survives. All runs without a scanner
    // collapse into one triple.
    fun getLatestScanRecords(
        name: String,
        version: String? = null,
        successfulOnly: Boolean = true,
    ): Collection<Triple<String, ComponentReference.LogExtraInfo, RunExtraInfo>> {
        val metadata = getAll(name, version, successfulOnly)
        return metadata
            .flatMap { (key, value) ->
                value.runExtraInfo.map { Triple(key, value.logExtraInfo, it) }
            }
            .sortedByDescending { (_, logExtraInfo, _) -> logExtraInfo.timestamp }
            .distinctBy { (_, _, runExtraInfo) ->
                runExtraInfo.scanner?.uppercase()
            }
    }

    // Returns null when the depth limit is passed or no record matches, and otherwise returns a
    // possibly empty list of runs.
    fun resolveLatestScans(
        name: String,
        version: String? = null,
        successfulOnly: Boolean = true,
        depth: Int = 0
    ): Collection<ResolvedScanRecord>? {
        // Depth starts at 0, so levels 0 through maxDepth are resolved and only the next one
        // stops.
        if (depth > maxDepth) {
            logger.warn(marker = EXECUTION) { "Reached max depth of $depth while resolving project component scan results. Resolution stops here, please report this issue." }
            return null
        }

        val (_, latestStoredReportMetadata) = getLatestRecord(name, version, successfulOnly)
            ?: return null
        val logExtraInfo = latestStoredReportMetadata.logExtraInfo
        // A record with components is resolved through the latest reports of its components, each
        // with its own name and version. Components that resolve to null are logged and skipped by
        // mapNotNull, and the remaining lists are concatenated.
        return if (logExtraInfo.components.isNotEmpty()) {
            logger.debug(marker = EXECUTION) { "${logExtraInfo.name} @ ${logExtraInfo.version ?: logExtraInfo.timestamp} is a complex project. Resolving component scans starting with the latest stored metadata." }
            logExtraInfo.components
                .mapNotNull { component ->
                    resolveLatestScans(
                        name = component.name,
                        version = component.version,
                        successfulOnly = successfulOnly,
                        depth = depth + 1
                    ).also { compScans ->
                        if (compScans == null)
                            logger.warn(marker = EXECUTION) { "Could not resolve reports for project $name @ $version" }
                    }
                }.flatten()
        } else {
            // The lookup uses the name and version stored in the chosen record, so a call with a
            // null version is narrowed to that record's version, and a record without a version
            // puts no version filter on the lookup.
            logger.debug(marker = EXECUTION) { "${logExtraInfo.name} @ ${logExtraInfo.version ?: logExtraInfo.timestamp} is a component. Resolving sibling scans." }
            // Reads each chosen report file again and keeps the runs of the chosen run info. Runs
            // with errors are dropped even when successfulOnly is false.
            getLatestScanRecords(logExtraInfo.name, logExtraInfo.version, successfulOnly)
                .flatMap { (resolvedMetaId, runLogExtraInfo, runExtraInfo) ->
                    readReport(resolvedMetaId)
                        .runs
                        .filter { RunExtraInfo.fromPropertyBag(it.properties) == runExtraInfo }
                        .filterNot(CommonUtils::hasErrors)
                        .map { ResolvedScanRecord(runLogExtraInfo, runExtraInfo, it) }
                }
        }
    }
}
