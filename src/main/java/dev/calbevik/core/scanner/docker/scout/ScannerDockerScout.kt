/*
 * Runs a Docker Scout CVE scan on a container image, a directory or a binary artifact, either as a
 * host `docker scout` process or inside the scout-cli container, and packs the outcome into a
 * SARIF Run. `scan` checks the target type and the required parameters, builds the environment,
 * picks the report path and the target reference for the chosen mode, runs the scanner, then
 * collects stderr, stdout and the report file as artifacts. Each artifact's position in the run's
 * artifact set becomes its index in the Invocation. The ScannerInfo metadata comes from the
 * companion object, and notifications gathered by the instance's SarifLogger end up in the
 * Invocation.
 */
package dev.calbevik.core.scanner.docker.scout

import dev.calbevik.core.model.ParameterType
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject

import kotlin.time.Clock

/**
 * `name`, `parameters`, `allNames` and `supportedTargets` are delegated to the companion, so
 * instance and companion always report the same values.
 */
class ScannerDockerScout(
    logger: KLogger = KotlinLogging.logger { }
) : ScannerProcessBased, ScannerContainerBased, ScannerInfo by Companion {
    // The configuration and execution notifications collected through this wrapper are read back
    // when the Invocation is built at the end of `scan`.
    private val logger = SarifLogger(logger)
    // Only the process branch of `scan` takes this lock; container runs are not serialized by it.
    private val mutex = Mutex()  // Ensure thread-safety if calling from several threads

    companion object : ScannerInfo {
        // Container mode mounts targets under CONTAINER_PATH_TARGET, writes the report to
        // CONTAINER_PATH_REPORT_FILE inside the container, and fetches it back via getFiles.
        private const val IMAGE_NAME = "docker/scout-cli:latest"
        private const val CONTAINER_PATH_TARGET = "/files"
        private const val CONTAINER_PATH_REPORT_FILE = "/tmp/report.json"

        private val scannerNames = listOf("Docker Scout", "Scout")
        // `name` here is the companion's own getter, which reads `scannerNames` declared just
        // above, so this yields "Scanner for 'Docker Scout'" and toolName yields "Calbevik Scanner
        // for 'Docker Scout'".
        private val displayName = "Scanner for '$name'"
        private val toolName = "Calbevik $displayName"

        private val supportedTargetSet =
            setOf(TargetType.CONTAINER_IMAGE, TargetType.DIRECTORY, TargetType.BINARY_ARTIFACT)
        // Both entries are ENVIRONMENT parameters and both are required, so every scan must supply
        // both keys.
        private val scannerParameters = mapOf(
            "DOCKER_SCOUT_HUB_PASSWORD" to ScannerParameterAttributes(
                ParameterType.ENVIRONMENT,
                required = true, secret = true
            ),
            "DOCKER_SCOUT_HUB_USER" to ScannerParameterAttributes(
                ParameterType.ENVIRONMENT,
                required = true, secret = false
            )
        )

        override val parameters get() = scannerParameters
        override val name get() = scannerNames.first()
        override val allNames get() = scannerNames
        override val supportedTargets: Collection<TargetType> get() = supportedTargetSet
    }

    enum class Params {
        DOCKER_SCOUT_HUB_PASSWORD, DOCKER_SCOUT_HUB_USER
    }

    override suspend fun scan(
        target: ScanTarget, parameters: Map<String, Any?>,
        useProcess: Boolean, debug: Boolean
    ): Run = withContext(Dispatchers.IO) {
        // Check for parameter values
        require(target.type in supportedTargets) {
            "Scanner '$name' does not support target type ${target.type} " +
                    "(supported: ${supportedTargetSet.joinToString()})"
        }
        // With the current map this evaluates to both credential names.
        val requiredParamNames = scannerParameters.entries.filter { it.value.required }.map { it.key }
        // Only the presence of the keys is checked, so a key mapped to null still passes here.
        require(parameters.keys.containsAll(requiredParamNames)) {
            val requiredParamsMsg =
                requiredParamNames.joinToString { "'$it'" }
            "Scanner '${name}' requires parameters: $requiredParamsMsg"
        }
        // Create scanner-specific environment
        val environmentParamNames = scannerParameters.entries.filter {
            // Only ENVIRONMENT-typed parameters are forwarded. Each forwarded value is then cast
            // to String, and the cast throws if a value is null or of another type.
            it.value.type == ParameterType.ENVIRONMENT
        }.map { it.key }
        val scannerEnvironment = parameters
            .filterKeys { it in environmentParamNames }
            .mapValues { it.value as String }

        // The start time is taken before any process or container work, so the Invocation's time
        // range covers the whole run.
        val startTimeUtc = Clock.System.now()
        logger.info { "Starting scan: '${target.target}'" }
        // A process run writes the report to a host temp file. A container run writes inside the
        // container, and the report is fetched through getFiles.
        val reportTempPath = PlatformUtils.createTempPath()
        // In process mode the tool writes straight to the host temp file. In container mode that
        // temp path is still created but left unused.
        val reportFilePath =
            if (useProcess) reportTempPath
                .toString() else CONTAINER_PATH_REPORT_FILE

        // Command construction
        val command = if (useProcess) mutableListOf("docker", "scout") else mutableListOf()

        // Targets other than container images are passed to Docker Scout as filesystem references
        val execTarget = if (useProcess) when (target.type) {
            TargetType.CONTAINER_IMAGE -> target.target
            else -> "fs://${target.target}"
        } else when (target.type) {
            TargetType.CONTAINER_IMAGE -> target.target
            TargetType.BINARY_ARTIFACT -> "fs://$CONTAINER_PATH_TARGET/${Path(target.target).name}"
            else -> "fs://$CONTAINER_PATH_TARGET"
        }

        // The debug flag only produces this warning; it adds nothing to the command.
        if (debug)
            logger.warn { "Debug is enabled but this option is not supported by the Docker Scout underlying scanner" }

        // The resulting command is "docker scout cves --details --format sarif --output <path>
        // <target>" in process mode. In container mode it lacks the leading "docker scout", so its
        // first element is "cves".
        command.addAll(
            listOf(
                "cves", "--details", "--format", "sarif",
                "--output", reportFilePath, execTarget
            )
        )
        logger.debug { "Running scanner '$name', target: '${target.target} (${target.type})' (${if (useProcess) "as process" else "in container"})" }

        // Run as raw command or in container; also prepare result for processing
        val result = if (useProcess) mutex.withLock {
            // Protect against concurrent use of this scanner
            PlatformUtils.executeProcess(
                command,
                scannerEnvironment
            )
        } else {
            // The container receives the scanner environment and the argument list. The report
            // path is listed in getFiles so it can be read from the ContainerRunResult afterwards.
            ContainerController.runContainer(
                imageName = IMAGE_NAME,
                addFiles = when (target.type) {
                    // An image is referenced by name, so nothing is copied into the container.
                    TargetType.CONTAINER_IMAGE -> emptyMap()
                    TargetType.BINARY_ARTIFACT ->
                        // Mount binary artifacts into /files/
                        mapOf(
                            "${CONTAINER_PATH_TARGET}/${Path(target.target).name}" to FileInfo(
                                Path(target.target), unpack = false
                            )
                        )

                    else -> mapOf(
                        CONTAINER_PATH_TARGET to FileInfo(
                            Path(target.target),
                            unpack = true
                        )
                    )
                },
                environment = scannerEnvironment,
                command = command,
                getFiles = listOf(reportFilePath)
            )
        }

        // These indices refer to positions in runArtifacts. They rely on mutableSetOf keeping
        // insertion order, and each is captured as size - 1 right after its add.
        var stdOutArtifactIdx: Int? = null
        var stdErrArtifactIdx: Int? = null
        val runArtifacts = mutableSetOf<Artifact>()
        // Stderr is added first, so when it is captured it sits at index 0 and stdout at index 1.
        // If fromBytes returns null, neither the artifact nor its index is recorded.
        result.stdErr?.let {
            val stdErrArtifact = Artifact.fromBytes(
                it, Format.PLAINTEXT, "Process STDERR log", setOf(ArtifactRoles.STANDARD_STREAM)
            )
            if (stdErrArtifact != null) {
                runArtifacts += stdErrArtifact
                stdErrArtifactIdx = runArtifacts.size - 1
            }
        }
        result.stdOut?.let {
            val stdOutArtifact = Artifact.fromBytes(
                it, Format.PLAINTEXT, "Process STDOUT log", setOf(ArtifactRoles.STANDARD_STREAM)
            )
            if (stdOutArtifact != null) {
                runArtifacts += stdOutArtifact
                stdOutArtifactIdx = runArtifacts.size - 1
            }
        }

        // On a non-zero exit code the report is not read, so only the stream artifacts remain and
        // responseFiles ends up null.
        if (result.exitCode != 0) {
            logger.error { "Exit code ${result.exitCode} indicates there was an error (target: '${target.target}')" }
        } else {
            logger.info { "Exit code ${result.exitCode} indicates there were no errors (target: '${target.target}')" }

            // Read report file
            val reportContent = if (result is ContainerRunResult) result.getFile(reportFilePath)
            else reportFilePath.readBytesOrNull()
            // A missing report (null bytes) falls through to the elvis branch and logs an error.
            reportContent
                ?.let {
                    // The report is added after the streams. With both streams captured it lands
                    // at index 2.
                    val reportArtifact = Artifact.fromBytes(
                        it, Format.JSON, "$name scanner report",
                        setOf(
                            ArtifactRoles.RESULT_FILE, ArtifactRoles.UNMODIFIED,
                            ArtifactRoles.REFERENCED_ON_COMMAND_LINE
                        )
                    )
                    // The `else null` makes the `let` yield null, so a report that fromBytes could
                    // not turn into an artifact also reaches the error log on the elvis.
                    if (reportArtifact != null) {
                        runArtifacts += reportArtifact
                        logger.info { "Successfully captured scanner report for '${target.target}'" }
                    } else null
                } ?: logger.error { "Could not retrieve scanner report for '${target.target}'" }
        }

        // A process run's host temp report is deleted once read; a container run left none there.
        reportTempPath.close()
        // This runs on both the success and the error path, after the temp report has been
        // released.
        logger.info { "Scan finished: '${target.target}'" }

        // Construct and return final data
        val tool = Tool(
            driver = ToolComponent(
                name = toolName,
                shortDescription = MultiformatMessageString(
                    text = "$toolName: '${target.target}' unprocessed run with artifacts"
                )
            )
        )
        // executionSuccessful depends only on the exit code, even when the report could not be
        // retrieved.
        val runInvocation = Invocation(
            executionSuccessful = result.exitCode == 0,
            stdout = stdOutArtifactIdx?.let { ArtifactLocation(index = it) },
            stderr = stdErrArtifactIdx?.let { ArtifactLocation(index = it) },
            commandLine = command.first(),
            arguments = command.drop(1),
            toolConfigurationNotifications = logger.getConfigurationNotifications(),
            toolExecutionNotifications = logger.getExecutionNotifications(),
            // All artifacts other than the captured output streams
            responseFiles = (0 until runArtifacts.size)
                .filterNot { it == stdOutArtifactIdx }
                .filterNot { it == stdErrArtifactIdx }
                .map { ArtifactLocation(index = it) }
                .toSet()
                .ifEmpty { null },
            startTimeUtc = startTimeUtc,
            endTimeUtc = Clock.System.now(),
            exitCode = result.exitCode
        )
        // The container mount path is recorded only for container runs; process runs pass null,
        // since targets there keep their host paths.
        Run(
            tool = tool,
            invocations = listOf(runInvocation),
            artifacts = runArtifacts,
            properties = JsonObject(
                mapOf(
                    RunExtraInfo.asJsonField(
                        target,
                        name,
                        if (!useProcess) CONTAINER_PATH_TARGET else null
                    )
                )
            )
        )
    }

    // Closing only logs. It neither waits for nor interrupts a scan that holds the mutex.
    override fun close() {
        logger.info { "Closing" }
    }
}
