/*
 * Backs the CLI commands with shared helpers: retrying scanner runs and image pulls, resolving the
 * name, version and aliases of a target, reading scanner parameters, normalizing parsed issues,
 * exporting or tabulating them, and comparing component versions between two sets of stored
 * records. The only mutable member is logger. sarifStorage, compareUtils and normalizeReport build
 * their helpers on each use, so they follow the latest setLogger call. availableScanners keeps the
 * logger that was current on its first access.
 */
package dev.calbevik.core.cli

import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import dev.calbevik.core.exporter.generic.GenericExporterCsv
import dev.calbevik.core.exporter.generic.GenericExporterHtml
import dev.calbevik.core.exporter.generic.GenericExporterJson
import dev.calbevik.core.exporter.generic.GenericExporterSarif
import dev.calbevik.core.exporter.generic.GenericReportTableFormat
import dev.calbevik.core.model.ParameterType
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueStatus
import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.ContainerImageInfo
import dev.calbevik.core.model.report.ReportExporter
import dev.calbevik.core.model.sarif.NotificationLevel
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.scanner.Scanner
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.scanner.anchore.grype.ScannerAnchoreGrype
import dev.calbevik.core.scanner.aquasecurity.trivy.ScannerAquasecurityTrivy
import dev.calbevik.core.scanner.docker.scout.ScannerDockerScout
import dev.calbevik.core.scanner.jfrog.xray.ScannerJfrogXray
import dev.calbevik.core.scanner.snyk.oss.ScannerSemgrep
import dev.calbevik.core.scanner.snyk.oss.ScannerSnykOss
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.combined
import dev.calbevik.core.util.Extensions.display
import dev.calbevik.core.util.container.ContainerController
import dev.calbevik.core.util.logging.MemoryLogger
import dev.calbevik.core.util.normalization.CompareUtils
import dev.calbevik.core.util.normalization.NormalizationUtils
import dev.calbevik.core.util.platform.PlatformUtils
import dev.calbevik.core.util.storage.SarifStorage
import dev.calbevik.core.util.storage.model.ResolvedScanRecord
import dev.calbevik.guesswork.Environment
import dev.calbevik.guesswork.SnykOssRunner
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the CLI commands share: the logger, the storage, report formats, normalization and the
 * scanner plumbing.
 */
object CliFunctions {

    /**
     * Keeps library logs in memory unless a command installs a CliLogger (--verbose).
     */
    var logger: KLogger = MemoryLogger()

    /**
     * A var named logger already gets a JVM setter setLogger(KLogger), so this explicit method
     * needs another JVM name to avoid a clashing signature; Kotlin callers still write setLogger.
     */
    @JvmName("useLogger")
    fun setLogger(logger: KLogger) {
        this.logger = logger
    }

    /**
     * A getter, not a stored value: each access builds a new SarifStorage around the logger
     * current at that moment.
     */
    val sarifStorage: SarifStorage get() = SarifStorage(logger = logger)

    /**
     * Rebuilt on each access too, so it always uses the current logger.
     */
    val compareUtils: CompareUtils get() = CompareUtils(logger)

    /**
     * Only printAnyErrors uses this terminal; displayReport prints to the one it is given.
     */
    private val terminal = Terminal()

    /**
     * saveReport delegates to the exporter carried by each entry, so a new format needs only a new
     * entry with its exporter.
     */
    enum class ReportFormat(val exporter: ReportExporter) {
        CSV(GenericExporterCsv),
        JSON(GenericExporterJson),
        HTML(GenericExporterHtml),
        SARIF(GenericExporterSarif),
    }

    enum class NormalizeBy {
        DISABLED,
        ID,
        COMPONENT,
        LOCATION,
    }

    /**
     * DISABLED hands back the same collection untouched. Each other mode passes preferredScanners
     * to a fresh NormalizationUtils built on the current logger, then merges its result through
     * combined().
     */
    fun normalizeReport(
        issues: Collection<Issue>,
        normalizeBy: NormalizeBy,
        preferredScanners: Collection<String>,
    ): Collection<Issue> = with(NormalizationUtils(logger)) {
        when (normalizeBy) {
            NormalizeBy.DISABLED -> issues
            NormalizeBy.ID -> normalizeByIdentifier(issues, preferredScanners).combined()
            NormalizeBy.COMPONENT -> normalizeByComponent(issues, preferredScanners).combined()
            NormalizeBy.LOCATION -> normalizeByLocation(issues, preferredScanners).combined()
        }
    }

    /**
     * Parses the runs of the given stored records and normalizes the issues together.
     */
    suspend fun autoParseAndNormalize(
        records: Collection<ResolvedScanRecord>,
        normalizeBy: NormalizeBy,
        preferredScanners: Collection<String>,
    ): Collection<Issue> = withContext(Dispatchers.IO) {
        // Each record's stored run is parsed by autoParseRun and the issues are flattened into one
        // list; parsing and normalizing both run on Dispatchers.IO.
        normalizeReport(records.flatMap { autoParseRun(it.run, it.runInfo) }, normalizeBy, preferredScanners)
    }

    fun saveReport(report: Collection<Issue>, path: String, format: ReportFormat) =
        format.exporter.export(report, path, true)

    /**
     * These names pick and order the printed columns. Each must appear in
     * GenericReportTableFormat.headers, since a missing name gives index -1 and elementAt then
     * throws.
     */
    private val displayedColumns = listOf("Severity", "Primary Identifier", "Summary", "Detected By", "Components", "Locations")

    fun displayReport(report: Collection<Issue>, terminal: Terminal) {
        val columns = displayedColumns.map { GenericReportTableFormat.headers.indexOf(it) }
        terminal.println(table {
            header { row(*displayedColumns.toTypedArray()) }
            body {
                // Row values come in header order, so the mapped indices pull out the chosen
                // cells; if Severity sits at header index 2, each row's first printed cell is
                // values.elementAt(2).
                GenericReportTableFormat(report).values.forEach { values ->
                    row(*columns.map { values.elementAt(it) }.toTypedArray())
                }
            }
        })
    }

    /**
     * How much smaller the normalized report is, e.g. 10 -> 4 gives "60.0%".
     */
    fun normalizationPercentString(originalSize: Int, normalizedSize: Int): String =
        if (originalSize == 0) "0.0%" else "%.1f%%".format(100.0 * (originalSize - normalizedSize) / originalSize)

    /**
     * An expression when over an enum must be exhaustive, so a new TargetType entry won't compile
     * until it gets a label here.
     */
    fun TargetType.display(): String = when (this) {
        TargetType.CONTAINER_IMAGE -> "Container image"
        TargetType.DIRECTORY -> "Code directory"
        TargetType.BINARY_ARTIFACT -> "Binary artifact"
    }

    /**
     * Component name -> its status and its versions in the first and in the second project.
     */
    fun compareComponents(
        first: Collection<ResolvedScanRecord>,
        second: Collection<ResolvedScanRecord>,
    ): Map<String, Triple<IssueStatus, Collection<String>, Collection<String>>> {
        // Records without a version fall back to their displayed timestamp, so two versionless
        // scans at different times count as two versions; distinct drops repeated name and version
        // pairs.
        fun versions(records: Collection<ResolvedScanRecord>) =
            records.map { it.logInfo.name to (it.logInfo.version ?: it.logInfo.timestamp.display()) }.distinct()
        val before = versions(first)
        val after = versions(second)
        // Names match case-insensitively, and versions are sorted so that record order alone can't
        // make equal version sets look changed.
        fun versionsOf(pairs: List<Pair<String, String>>, name: String) =
            pairs.filter { it.first.equals(name, ignoreCase = true) }.map { it.second }.sorted()
        // The comparator orders the pairs, distinctBy keeps the first spelling of each name in
        // that order, and associateWith keeps that order as the map's key order.
        return (before + after)
            .sortedWith(ExtractComponentVersionsComparator())
            .map { it.first }
            .distinctBy { it.lowercase() }
            .associateWith { name ->
                val versionsBefore = versionsOf(before, name)
                val versionsAfter = versionsOf(after, name)
                val status = when {
                    // REMOVED is tested first, and both lists can't be empty because every key
                    // came from one of them. Example: before app 1.0 and 1.1, after app 1.1 gives
                    // CHANGED with [1.0, 1.1] and [1.1].
                    versionsAfter.isEmpty() -> IssueStatus.REMOVED
                    versionsBefore.isEmpty() -> IssueStatus.NEW
                    versionsBefore == versionsAfter -> IssueStatus.UNCHANGED
                    else -> IssueStatus.CHANGED
                }
                Triple(status, versionsBefore, versionsAfter)
            }
    }

    /**
     * Every scanner the CLI can run, with the abbreviations that select it.
     */
    val availableScanners: Map<Scanner, Collection<String>> by lazy {
        // Built once on first access, so these scanners keep the logger current at that moment; a
        // later setLogger doesn't reach them.
        mapOf(
            ScannerAnchoreGrype(logger) to listOf("grype", "anchore"),
            ScannerAquasecurityTrivy(logger) to listOf("trivy", "aqua"),
            ScannerSemgrep(logger) to listOf("semgrep"),
            ScannerDockerScout(logger) to listOf("scout", "docker"),
            ScannerJfrogXray(logger) to listOf("xray", "jfrog", "jf"),
            ScannerSnykOss(logger) to listOf("snyk", "snyk-oss"),
        )
    }

    /**
     * Values of the scanners' environment parameters that are set; SNYK_TOKEN falls back to the
     * Snyk CLI configuration.
     */
    fun collectScannerParameters(scanners: Collection<Scanner>): Map<String, String> =
        scanners
            .flatMap { scanner -> scanner.parameters.filterValues { it.type == ParameterType.ENVIRONMENT }.keys }
            .distinct()
            .mapNotNull { name ->
                val value = PlatformUtils.getEnv(name)
                    ?: if (name == ScannerSnykOss.Params.SNYK_TOKEN.name) Environment.getSnykToken() else null
                // Names with no value from either source are dropped, so the map holds only
                // parameters that are set.
                value?.let { name to it }
            }
            .toMap()

    /**
     * The image's repository as name, its digest as version, and its tag and digest names as
     * aliases.
     */
    fun resolveImageInfo(imageName: String): ComponentReference {
        val requested = CommonUtils.parseContainerImageString(imageName)
        val metadata = ContainerController.inspectImage(imageName)
        // Digest priority: the first parseable repo digest from inspection, then a digest written
        // in the requested name, then the image id; when inspection yields null metadata, only the
        // requested digest remains. The version strips sha256:, so sha256:1234 becomes 1234.
        val digest = metadata?.repoDigests.orEmpty()
            .firstNotNullOfOrNull { CommonUtils.parseContainerImageString(it).digests?.firstOrNull() }
            ?: requested.digests?.firstOrNull()
            ?: metadata?.id
        // Only the first requested tag is kept, and the repository always comes from the requested
        // string, not from inspection.
        val info = ContainerImageInfo(requested.repository, requested.tags?.firstOrNull(), digest)
        return ComponentReference.create(
            name = info.repository,
            version = digest?.removePrefix("sha256:"),
            aliases = (info.namesFromTags().orEmpty() + info.namesFromDigests().orEmpty()).toSet(),
        )
    }

    /**
     * The directory's absolute path as name (a project may carry the directory's own name), its
     * git commit as version, and name@commit as alias.
     */
    fun resolveCodeInfo(directory: File): ComponentReference {
        // Different spellings of one directory, such as ./app and app from the same working
        // directory, end up with the same name.
        val dir = directory.normalize().absoluteFile
        val git = File(dir, ".git")
        // If .git/HEAD is not a regular file, which includes the case where .git itself is a file,
        // head, ref and commit all stay null, so the result has no version and no aliases.
        val head = File(git, "HEAD").takeIf { it.isFile }?.readText()?.trim()
        // A detached HEAD holds a hash; removePrefix then changes nothing, so takeIf makes ref
        // null and the hash itself becomes the commit.
        val ref = head?.removePrefix("ref: ")?.takeIf { it != head }
        // The elvis belongs to the else branch. Example: ref refs/heads/main with no loose
        // .git/refs/heads/main file falls back to the packed-refs line ending in "
        // refs/heads/main" and takes the text before its first space.
        val commit = if (ref == null) head else File(git, ref).takeIf { it.isFile }?.readText()?.trim()
            ?: File(git, "packed-refs").takeIf { it.isFile }?.readLines()
                ?.firstOrNull { it.endsWith(" $ref") }?.substringBefore(' ')
        // The name is the full path, while the alias uses only the last segment; /src/app at
        // commit c gives the alias app@c.
        return ComponentReference.create(dir.path, commit, setOfNotNull(commit?.let { "${dir.name}@$it" }))
    }

    /**
     * Runs the scan, again after a failure while retries are left. Snyk Open Source in container
     * mode runs once per build file through SnykOssRunner.
     */
    suspend fun scanRetrying(
        scanner: Scanner,
        target: ScanTarget,
        parameters: Map<String, String>,
        dockerBased: Boolean,
        useBindDirectory: Boolean,
        retries: Int,
    ): Collection<Run> {
        // retries counts extra attempts: 2 allows up to three scans, and zero or a negative value
        // allows one.
        val retriesLeft = Ref.IntRef().apply { element = retries }
        while (true) {
            // A thrown exception is caught here so that it can lead to another attempt instead of
            // ending the loop.
            val runs = runCatching {
                // ScannerSnykOss goes through SnykOssRunner when dockerBased is false, and
                // dockerBased is not passed on to it. Every other case is one scanner.scan call
                // wrapped in a list.
                if (scanner is ScannerSnykOss && !dockerBased) SnykOssRunner(logger).scan(target, parameters, false, false)
                else listOf(scanner.scan(target, parameters, dockerBased))
            }
            // A thrown exception leaves getOrNull null, which never equals false, so it always
            // retries while any retries are left. Once none are left, getOrThrow rethrows the
            // exception, and runs that still report errors are returned as they are.
            if (retriesLeft.element <= 0 || runs.getOrNull()?.let(CommonUtils::hasErrors) == false) return runs.getOrThrow()
            retriesLeft.element--
            logger.warn(runs.exceptionOrNull(), RetriesLeftMessage(retriesLeft))
        }
    }

    /**
     * Same retry count as scanRetrying, but only a thrown exception counts as failure; a success
     * returns at once, and the last exception is rethrown once retries run out.
     */
    fun pullImageRetrying(context: String, retries: Int) {
        val retriesLeft = Ref.IntRef().apply { element = retries }
        while (true) {
            val pull = runCatching { ContainerController.pullImage(context) }
            if (pull.isSuccess || retriesLeft.element <= 0) return pull.getOrThrow()
            retriesLeft.element--
            logger.warn(pull.exceptionOrNull(), RetriesLeftMessage(retriesLeft))
        }
    }

    /**
     * Prints the error notifications of the runs that failed.
     */
    fun printAnyErrors(runs: Collection<Run>) {
        // A failed run with no ERROR-level notifications still prints its heading. Missing
        // invocation or notification lists count as empty.
        runs.filter(CommonUtils::hasErrors).forEach { run ->
            terminal.println(red("Errors in '${run.tool.driver.name}':"))
            run.invocations.orEmpty()
                .flatMap { it.toolExecutionNotifications.orEmpty() }
                .filter { it.level == NotificationLevel.ERROR }
                .forEach { terminal.println(red("  - ${it.message.text}")) }
        }
    }
}
