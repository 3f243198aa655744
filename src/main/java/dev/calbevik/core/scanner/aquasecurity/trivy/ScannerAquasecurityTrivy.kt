package dev.calbevik.core.scanner.aquasecurity.trivy

import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Artifact
import dev.calbevik.core.model.sarif.ArtifactLocation
import dev.calbevik.core.model.sarif.ArtifactRoles
import dev.calbevik.core.model.sarif.Invocation
import dev.calbevik.core.model.sarif.MultiformatMessageString
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.Tool
import dev.calbevik.core.model.sarif.ToolComponent
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.scanner.ScannerContainerBased
import dev.calbevik.core.model.scanner.ScannerInfo
import dev.calbevik.core.model.scanner.ScannerParameterAttributes
import dev.calbevik.core.model.scanner.ScannerProcessBased
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.compress.Extensions.fromBytes
import dev.calbevik.core.util.container.ContainerController
import dev.calbevik.core.util.container.Extensions.getFile
import dev.calbevik.core.util.container.model.ContainerRunResult
import dev.calbevik.core.util.container.model.FileInfo
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.core.util.platform.Extensions.readBytesOrNull
import dev.calbevik.core.util.platform.PlatformUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject

/**
 * Provides a scanner using Aquasecurity Trivy.
 *
 * Trivy scans container images and directories here.
 * It produces JSON output which is wrapped into SARIF format.
 *
 * @param logger A Klogger / SLF4J logger used for logging messages related to the scanning process.
 */
class ScannerAquasecurityTrivy(
    logger: KLogger = KotlinLogging.logger {  }
) : ScannerProcessBased, ScannerContainerBased, ScannerInfo by Companion {
    // Wrapping the logger also gathers the notifications that are later placed in the SARIF
    // invocation.
    private val logger = SarifLogger(logger)

    // The class delegates ScannerInfo to this companion, so the scanner info is available without
    // an instance.
    companion object : ScannerInfo {
        private val scannerNames = listOf("Aquasecurity Trivy", "Aquasec Trivy", "Trivy")
        // The first entry of scannerNames is the primary name, and it also feeds displayName and
        // toolName.
        override val name: String get() = scannerNames.first()
        override val allNames: List<String> get() = scannerNames
        private val displayName = "Scanner for '$name'"
        private val toolName = "Calbevik $displayName"
        override val supportedTargets = setOf(TargetType.CONTAINER_IMAGE, TargetType.DIRECTORY)
        override val parameters: Map<String, ScannerParameterAttributes> get() = emptyMap()

        const val IMAGE_NAME = "ghcr.io/aquasecurity/trivy:latest"
        private const val CONTAINER_PATH_TARGET = "/files"
        // This path is inside the container, and the report is collected from it after the run.
        private const val CONTAINER_PATH_REPORT_FILE = "/tmp/report.json"
    }

    /**
     * Scans the given target using Trivy.
     *
     * @param target The scan target to be scanned.
     * @param parameters The scan parameters (unused).
     * @param useProcess Whether to run Trivy as a process instead of a container.
     * @param debug Whether to run Trivy with debug output.
     * @return The scan results as a SARIF object.
     */
    override suspend fun scan(
        target: ScanTarget,
        parameters: Map<String, Any?>,
        useProcess: Boolean,
        debug: Boolean
    ): Run = withContext(Dispatchers.IO) {
        // An unsupported target type throws IllegalArgumentException before any command is built
        // or run.
        require(target.type in supportedTargets) {
            "Scanner '$name' does not support target type ${target.type} (supported: ${supportedTargets.joinToString()})"
        }
        // This is taken before the command runs, so the invocation times cover the whole scan.
        val startTimeUtc = Clock.System.now()
        logger.info { "Starting scan: '${target.target}'" }

        // Construct Trivy command
        val reportTempPath = PlatformUtils.createTempPath()
        val reportFilePath = if (useProcess) reportTempPath.toString() else CONTAINER_PATH_REPORT_FILE
        // In container mode the list starts with the Trivy subcommand, and "trivy" is added only
        // for process runs. Directory targets in a container are scanned at CONTAINER_PATH_TARGET,
        // where they are copied, while images and process runs pass target.target unchanged.
        val trivyCommand = buildList {
            if (useProcess) add("trivy")
            addAll(
                elements = listOf(
                    if (target.type == TargetType.CONTAINER_IMAGE) "image" else "filesystem",
                    if (target.type != TargetType.CONTAINER_IMAGE && !useProcess) CONTAINER_PATH_TARGET else target.target,
                    "--output", if (useProcess) reportFilePath else CONTAINER_PATH_REPORT_FILE,
                    "--format", "json"
                )
            )
            if (debug) {
                add("-d")
            }
        }
        logger.debug { "Running scanner '$name', target: '${target.target} (${target.type})' (${if (useProcess) "as process" else "in container"})" }

        // Execute Trivy in a container/process
        val runResult = if (useProcess) {
            PlatformUtils.executeProcess(
                command = trivyCommand
            )
        } else {
            // Container images need no copied files. The directory is copied to
            // CONTAINER_PATH_TARGET, which matches the scan path in the command arguments.
            val filesToCopy = buildMap {
                when (target.type) {
                    TargetType.CONTAINER_IMAGE -> { }
                    TargetType.BINARY_ARTIFACT -> put(
                        key = "$CONTAINER_PATH_TARGET/${Path(target.target).name}",
                        value = FileInfo(pathOrContents = Path(target.target), unpack = false)
                    )
                    else -> put(
                        key = CONTAINER_PATH_TARGET,
                        value = FileInfo(pathOrContents = Path(target.target), unpack = true)
                    )
                }
            }
            ContainerController.runContainer(
                imageName = IMAGE_NAME,
                addFiles = filesToCopy,
                command = trivyCommand,
                getFiles = listOf(
                    reportFilePath
                )
            )
        }

        // Capture the process output streams
        val artifacts = linkedSetOf<Artifact>()
        // Stream indices are positions in the insertion-ordered artifact set: STDERR is added
        // first, so it is index 0 when present. A stream that is null, or that fromBytes turns
        // into null, gets no index.
        val stderrArtifactIndex = runResult.stdErr?.let {
            Artifact.fromBytes(
                bytes = it,
                format = Format.PLAINTEXT,
                roles = setOf(ArtifactRoles.STANDARD_STREAM),
                description = "Process STDERR log"
            )
        }?.let {
            artifacts.add(it)
            artifacts.size - 1
        }
        // STDOUT follows STDERR, so its index is 1 if STDERR was captured and 0 otherwise.
        val stdoutArtifactIndex = runResult.stdOut?.let {
            Artifact.fromBytes(
                bytes = it,
                format = Format.PLAINTEXT,
                roles = setOf(ArtifactRoles.STANDARD_STREAM),
                description = "Process STDOUT log"
            )
        }?.let {
            artifacts.add(it)
            artifacts.size - 1
        }

        // Extract results if Trivy was successful
        val processError = runResult.exitCode != 0
        // The report is read only on exit code 0. A failing run yields just the stream artifacts,
        // and executionSuccessful is false.
        if (processError) {
            logger.error { "Exit code ${runResult.exitCode} indicates there was an error (target: '${target.target}')" }
        } else {
            logger.info { "Exit code ${runResult.exitCode} indicates there were no errors (target: '${target.target}')" }
            // Container results carry the collected report files, while process runs leave the
            // report in a temporary file on the host.
            val reportFile = if (runResult is ContainerRunResult) {
                runResult.getFile(reportFilePath)
            } else {
                reportFilePath.readBytesOrNull()
            }
            // The error is logged both when no bytes were found and when fromBytes returns null,
            // because either case leaves the outer let null.
            reportFile?.let { bytes ->
                Artifact.fromBytes(
                    format = Format.JSON,
                    bytes = bytes,
                    roles = setOf(ArtifactRoles.RESULT_FILE, ArtifactRoles.UNMODIFIED, ArtifactRoles.REFERENCED_ON_COMMAND_LINE),
                    description = "$name scanner report"
                )?.let { artifact ->
                    artifacts.add(artifact)
                    logger.info { "Successfully captured scanner report for '${target.target}'" }
                }
            } ?: logger.error { "Could not retrieve scanner report for '${target.target}'" }
        }
        // A process run's host temp report is deleted once read; a container run left none there.
        reportTempPath.close()
        logger.info { "Scan finished: '${target.target}'" }

        // Construct SARIF file with JSON scanner report as artifact
        val sarifTool = Tool(driver = ToolComponent(name = toolName, shortDescription = MultiformatMessageString(text = "$toolName: '${target.target}' unprocessed run with artifacts")))
        // responseFiles takes every artifact index except the two stream indices, which is
        // only the report when one was captured, and is null when nothing remains.
        val invocations = listOf(
            Invocation(
                executionSuccessful = !processError, // TODO is this robust enough?
                commandLine = trivyCommand.first(),
                arguments = trivyCommand.drop(1),
                exitCode = runResult.exitCode,
                startTimeUtc = startTimeUtc,
                endTimeUtc = Clock.System.now(),
                stdout = stdoutArtifactIndex?.let { ArtifactLocation(index = it) },
                stderr = stderrArtifactIndex?.let { ArtifactLocation(index = it) },
                toolExecutionNotifications = logger.getExecutionNotifications(),
                toolConfigurationNotifications = logger.getConfigurationNotifications(),
                responseFiles = artifacts
                    .indices // reuse indices from collected artifacts
                    .filter { it != stdoutArtifactIndex }
                    .filter { it != stderrArtifactIndex }
                    .map { ArtifactLocation(index = it) }.toSet().takeIf { it.isNotEmpty() }
            )
        )
        // basePath is set only for container runs, where the target is scanned under
        // CONTAINER_PATH_TARGET rather than at its host path.
        return@withContext Run(
            tool = sarifTool,
            invocations = invocations,
            artifacts = artifacts,
            properties = JsonObject(
                mapOf(
                    RunExtraInfo.asJsonField(
                        target = target,
                        scanner = name,
                        basePath = if (!useProcess) CONTAINER_PATH_TARGET else null
                    )
                )
            )
        )
    }

    /** Closes the scanner. */
    override fun close() {
        logger.info { "Closing" }
    }
}
