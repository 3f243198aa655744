/*
 * Runs the Snyk CLI `test` command against a directory target and wraps the outcome in a SARIF
 * Run. The command runs either as a host process or inside a container whose image is picked from
 * the build type. `scan` validates the target and parameters, builds the command line, executes
 * it, then turns stderr, stdout and the JSON report into artifacts that the single Invocation
 * points to by index. Scanner metadata lives in the companion, to which the class delegates
 * `ScannerInfo`. Notifications collected by the wrapping SarifLogger during the scan are copied
 * into that Invocation.
 */
package dev.calbevik.core.scanner.snyk.oss

import dev.calbevik.core.model.ParameterType
import dev.calbevik.core.model.RunResult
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
import dev.calbevik.core.model.taxonomy.BuildType
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.compress.Extensions.fromBytes
import dev.calbevik.core.util.container.ContainerController
import dev.calbevik.core.util.container.Extensions.getFile
import dev.calbevik.core.util.container.model.ContainerRunResult
import dev.calbevik.core.util.container.model.FileInfo
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.core.util.platform.Extensions.readBytesOrNull
import dev.calbevik.core.util.platform.OperatingSystem
import dev.calbevik.core.util.platform.PlatformUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Because `ScannerInfo` is delegated to the companion, `name`, `parameters` and `supportedTargets`
 * are the same for every instance, and `scan` reads them without a receiver.
 */
@OptIn(ExperimentalTime::class)
class ScannerSnykOss(logger: KLogger = KotlinLogging.logger {}) : ScannerProcessBased, ScannerContainerBased, ScannerInfo by Companion {
    // Messages logged through this wrapper are later read back with
    // `getConfigurationNotifications` and `getExecutionNotifications`, so they end up in the SARIF
    // output as well as in the log.
    private val logger = SarifLogger(logger)

    // Each constant's `name` string is the key used both in the companion's `parameters` map and
    // in the map passed to `scan`.
    enum class Params {
        ALL_PROJECTS,
        BUILD_TYPE,
        EXCLUDE,
        FILE,
        SNYK_TOKEN
    }

    companion object : ScannerInfo {
        /**
         * The target directory is copied to this path inside the container, and the path is also
         * passed as `basePath` to RunExtraInfo for container runs.
         */
        private const val CONTAINER_PATH_TARGET = "/app"
        /**
         * The container writes its report here, and the path is listed in `getFiles` so the report
         * can be read back from the ContainerRunResult.
         */
        private const val CONTAINER_PATH_REPORT_FILE = "/tmp/report.json"

        override val allNames = listOf("Snyk Open Source", "Snyk OSS", "Snyk")
        override val name = allNames.first()
        private val displayName = "Scanner for '$name'"
        private val toolName = "Calbevik $displayName"

        override val supportedTargets = setOf(TargetType.DIRECTORY)

        /**
         * Only SNYK_TOKEN is required, and as an ENVIRONMENT parameter it reaches the CLI through
         * the environment rather than the command line. BUILD_TYPE is INTERNAL and only selects
         * the container image.
         */
        override val parameters = mapOf(
            Params.ALL_PROJECTS.name to ScannerParameterAttributes(type = ParameterType.COMMAND_LINE, required = false, secret = false),
            Params.BUILD_TYPE.name to ScannerParameterAttributes(type = ParameterType.INTERNAL, required = false, secret = false),
            Params.EXCLUDE.name to ScannerParameterAttributes(type = ParameterType.COMMAND_LINE, required = false, secret = false),
            Params.FILE.name to ScannerParameterAttributes(type = ParameterType.COMMAND_LINE, required = false, secret = false),
            Params.SNYK_TOKEN.name to ScannerParameterAttributes(type = ParameterType.ENVIRONMENT, required = true, secret = true)
        )
    }

    init {
        logger.warn { "Scanner '$name' has limited support at this time. We can only execute a pre-installed and pre-configured (and properly authenticated) CLI instance in the local host environment (process-based scan)" }
    }

    // The result's `responseFiles` lists every artifact index except the two stream indexes, or is
    // null when only streams were captured. `executionSuccessful` uses the same 0..1 exit code
    // range as the report check.
    override suspend fun scan(target: ScanTarget, parameters: Map<String, Any?>, useProcess: Boolean, debug: Boolean): Run = withContext(Dispatchers.IO) {
        require(target.type in supportedTargets) {
            "Scanner '$name' does not support target type ${target.type} (supported: ${supportedTargets.joinToString()})"
        }

        // Only key presence is checked, so a required key mapped to null passes this check.
        val requiredParamNames = Companion.parameters.filter { it.value.required }.map { it.key }
        require(parameters.keys.containsAll(requiredParamNames)) {
            "Scanner '$name' requires parameters: ${requiredParamNames.joinToString { "'$it'" }}"
        }

        // Process runs skip this check; container runs need an actual BuildType value, not a
        // string naming one.
        require(useProcess || parameters[Params.BUILD_TYPE.name] is BuildType) {
            "A valid 'BUILD_TYPE' parameter is required for running Snyk Open Source as a container"
        }

        // Retain only scanner parameters from ENVIRONMENT type that are currently set
        val envParamNames = Companion.parameters.filter { it.value.type == ParameterType.ENVIRONMENT }.map { it.key }
        // Only SNYK_TOKEN qualifies today. A null or non-string value under that key makes the `as
        // String` cast throw before anything is executed.
        val scannerEnvironment = parameters
            .filter { it.key in envParamNames }
            .mapValues { it.value as String }

        // Captured before the command is built and run, so the Invocation's time window covers the
        // whole execution.
        val startTimeUtc = Clock.System.now()

        // Execution / invocation settings
        val reportTempPath = PlatformUtils.createTempPath()
        // The temp path is created in both modes but only used as the report location for a
        // process run. A container run writes to its own fixed path instead.
        val reportFilePath = if (useProcess) reportTempPath.toString() else CONTAINER_PATH_REPORT_FILE
        // The `.cmd` name is chosen only for a process run on a Windows host. A container run
        // always uses `snyk`, whatever the host OS.
        val commandBinary = if (useProcess && PlatformUtils.currentOs == OperatingSystem.WINDOWS) "snyk.cmd" else "snyk"
        val command = mutableListOf(
            commandBinary,
            "test",
            if (useProcess) target.target else CONTAINER_PATH_TARGET,
            "--json-file-output=$reportFilePath"
        )

        // Used only in log and description text. For example, FILE = "pom.xml" gives " (pom.xml)",
        // and no FILE gives an empty suffix.
        val fileSuffix: String = parameters[Params.FILE.name]?.let { " ($it)" } ?: ""

        (parameters[Params.EXCLUDE.name] as String?)?.let { command.add("--exclude=$it") }
        // FILE takes precedence. `--all-projects` is added only when FILE is absent and
        // ALL_PROJECTS is not false. For example, with neither parameter set the command ends in
        // `--all-projects`, and with FILE set ALL_PROJECTS is ignored.
        val allProjects = (parameters[Params.ALL_PROJECTS.name] as Boolean?) ?: true // Default is 'true'
        (parameters[Params.FILE.name] as String?)?.let { command.add("--file=$it") } ?: if (allProjects) command.add("--all-projects") else {} // else nothing

        // Appended last, after the exclude and file options.
        if (debug) command.add("-d")

        logger.info { "Starting scan: '${target.target}'$fileSuffix" }
        logger.debug { "Running scanner '$name', target: '${target.target} (${target.type})' (${if (useProcess) "as process" else "in container"})" }

        // Both branches yield a RunResult with an exit code and optional stream bytes. Only the
        // container branch yields a ContainerRunResult carrying retrieved files.
        val result: RunResult = if (useProcess) {
            // Scan on local host

            PlatformUtils.executeProcess(command, scannerEnvironment)
        } else {
            // Scan in container

            val buildType = parameters[Params.BUILD_TYPE.name] as? BuildType
                ?: throw IllegalArgumentException("BUILD_TYPE parameter is required (was null)")
            // GRADLE, MAVEN, NODE and PYTHON get a matching image tag. Every other BuildType falls
            // back to the docker tag with a warning.
            val image: String = when (buildType) {
                BuildType.GRADLE -> "snyk/snyk:gradle"
                BuildType.MAVEN -> "snyk/snyk:maven"
                BuildType.NODE -> "snyk/snyk:node"
                BuildType.PYTHON -> "snyk/snyk:python"
                else -> {
                    // Treat as "Docker" build type
                    logger.warn { "Using 'snyk/snyk:docker' image on unsupported build type '${buildType.name}'" }
                    "snyk/snyk:docker"
                }
            }

            // The command is the same list built above, so it already points at the container
            // target path and the container report path.
            ContainerController.runContainer(
                imageName = image,
                addFiles = mapOf(CONTAINER_PATH_TARGET to FileInfo(Path(target.target), true)),
                environment = scannerEnvironment,
                command = command,
                getFiles = listOf(reportFilePath),
            )
        }

        //
        // Set up SARIF munging
        //

        val artifacts = mutableSetOf<Artifact>()
        // These hold the insertion position of each stream artifact in the set. They let the
        // streams be referenced as `stdout`/`stderr` and kept out of `responseFiles`.
        var stdOutArtifactIndex: Int? = null
        var stdErrArtifactIndex: Int? = null

        // Stderr is recorded before stdout, so when both are present stderr gets index 0 and
        // stdout index 1, and a report added later gets index 2.
        result.stdErr?.let {
            Artifact.fromBytes(
                bytes = it,
                format = Format.PLAINTEXT,
                description = "Process STDERR log",
                roles = setOf(ArtifactRoles.STANDARD_STREAM)
            )?.let { artifact ->
                artifacts.add(artifact)
                stdErrArtifactIndex = artifacts.size - 1
            }
        }

        result.stdOut?.let {
            Artifact.fromBytes(
                bytes = it,
                format = Format.PLAINTEXT,
                description = "Process STDOUT log",
                roles = setOf(ArtifactRoles.STANDARD_STREAM)
            )?.let { artifact ->
                artifacts.add(artifact)
                stdOutArtifactIndex = artifacts.size - 1
            }
        }

        // Snyk uses "1" as a "success" code as well
        // TODO: Also check whether stderr has output (even on 0 exit code)?
        if (result.exitCode !in 0..1) {
            // With any other code, for example 2, the report is never read, and the Run carries
            // only the stream artifacts.
            logger.error { "Exit code ${result.exitCode} indicates there was an error (target: '${target.target}'$fileSuffix)" }
        } else {
            logger.info { "Exit code ${result.exitCode} indicates there were no errors (target: '${target.target}$fileSuffix')" }

            // No process error -> valid report has to have been generated
            val reportBytes = if (result is ContainerRunResult) result.getFile(reportFilePath) else reportFilePath.readBytesOrNull()

            // Failing to get the bytes and `fromBytes` returning null both fall through to the
            // same error log, and no report artifact is added in either case.
            reportBytes?.let {
                Artifact.fromBytes(
                    bytes = it,
                    format = Format.JSON,
                    description = "$name scanner report",
                    roles = setOf(ArtifactRoles.RESULT_FILE, ArtifactRoles.UNMODIFIED, ArtifactRoles.REFERENCED_ON_COMMAND_LINE)
                )
            }?.let { reportArtifact: Artifact ->
                artifacts.add(reportArtifact)
                logger.info { "Successfully captured scanner report for '${target.target}'$fileSuffix" }
            } ?: logger.error { "Could not retrieve scanner report for '${target.target}'$fileSuffix" }
        }

        // A process run's host temp report is deleted once read; a container run left none there.
        reportTempPath.close()
        // The Run is built after this point, so `endTimeUtc` also includes the time spent reading
        // the report and building artifacts.
        logger.info { "Scan finished: '${target.target}'" }

        //
        // Produce SARIF
        //

        Run(
            tool = Tool(
                ToolComponent(
                    name = toolName,
                    fullDescription = MultiformatMessageString("$toolName: '${target.target}'$fileSuffix unprocessed run with artifacts")
                )
            ),
            invocations = listOf(
                Invocation(
                    commandLine = command.first(),
                    arguments = command.drop(1),
                    // All artifacts except the captured standard streams
                    responseFiles = (0 until artifacts.size)
                        .filterNot { it == stdOutArtifactIndex }
                        .filterNot { it == stdErrArtifactIndex }
                        .map { ArtifactLocation(index = it) }
                        .toSet()
                        .ifEmpty { null },
                    startTimeUtc = startTimeUtc,
                    endTimeUtc = Clock.System.now(),
                    exitCode = result.exitCode,
                    executionSuccessful = result.exitCode in 0..1,
                    stdout = stdOutArtifactIndex?.let { ArtifactLocation(index = it) },
                    stderr = stdErrArtifactIndex?.let { ArtifactLocation(index = it) },
                    toolConfigurationNotifications = logger.getConfigurationNotifications(),
                    toolExecutionNotifications = logger.getExecutionNotifications()
                )
            ),
            artifacts = artifacts,
            properties = JsonObject(
                mapOf(
                    RunExtraInfo.asJsonField(
                        target = target,
                        scanner = name,
                        basePath = if (useProcess) null else CONTAINER_PATH_TARGET
                    )
                )
            )
        )
    }

    // Only logs. The per-scan temp report path is already closed inside `scan`.
    override fun close() {
        logger.info { "Closing" }
    }
}
