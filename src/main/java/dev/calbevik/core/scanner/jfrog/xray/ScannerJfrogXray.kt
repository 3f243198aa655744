/*
 * Runs the JFrog CLI as a local process against a container image, binary artifact or source
 * directory, and wraps its output into a SARIF Run without parsing any findings. scan checks the
 * target type and process mode, builds the jf command line for that type and runs it. It then
 * stores STDERR, and STDOUT as JSON only on a zero exit code, as artifacts of the run. The
 * companion holds the names and supported targets, and the class delegates ScannerInfo to it, so
 * instance and companion report the same values.
 */
package dev.calbevik.core.scanner.jfrog.xray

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
import dev.calbevik.core.model.scanner.ScannerInfo
import dev.calbevik.core.model.scanner.ScannerParameterAttributes
import dev.calbevik.core.model.scanner.ScannerProcessBased
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.compress.Extensions.fromBytes
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.core.util.platform.PlatformUtils

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Scanner interface for JFrog Xray, run through a locally installed JFrog CLI (`jf`)
 */
public class ScannerJfrogXray(
    logger: KLogger = KotlinLogging.logger {},
): ScannerProcessBased, ScannerInfo by Companion {

    // Declared above the init block, which logs through it. The scan later reads this instance's
    // configuration and execution notifications into the invocation, so logging for a scan should
    // go through it rather than the raw KLogger.
    private val logger = SarifLogger(logger = logger)

    init {
        // TODO:
        //   + Containerized execution isn't currently supported
        //   + Install is left to the user instead of handling it automatically
        logger.warn {
            "Scanner '$name' has limited support at this time. " +
                "We can only execute a pre-installed and pre-configured (and properly authenticated) " +
                "CLI instance in the local host environment (process-based scan)"
        }
    }

    // Runs on Dispatchers.IO because executeProcess waits for an external process to finish. An
    // unsupported type or a false useProcess fails the require checks with
    // IllegalArgumentException. A failing CLI still yields a Run, with executionSuccessful false.
    override suspend fun scan(
        target: ScanTarget,
        parameters: Map<String, Any?>,
        useProcess: Boolean,
        debug: Boolean,
    ): Run = withContext(Dispatchers.IO) {
        require(target.type in supportedTargets) {
            "Scanner '$name' does not support target type ${target.type} " +
                "(supported: ${Companion.supportedTargets.joinToString()})"
        }

        require(useProcess) {
            "Scanner '$name' only supports process-based execution (locally installed binary)"
        }

        if (target.type in listOf(TargetType.DIRECTORY)) {
            logger.warn {
                "Scanner '$name' is known to be extremely slow scanning source code directories. " +
                    "It may be better to provide an archive artifact instead."
            }
        }

        // Taken before the process starts, so the invocation's start and end times cover the whole
        // CLI run.
        val startTimeUtc = Clock.System.now()

        logger.info { "Starting scan: '${target.target}'" }

        // The else branch is reached only by types outside supportedTargets, and the require above
        // already rejects those.
        val command = when (target.type) {
            TargetType.CONTAINER_IMAGE -> mutableListOf("jf", "docker", "scan")
            TargetType.BINARY_ARTIFACT -> mutableListOf("jf", "scan")
            TargetType.DIRECTORY -> mutableListOf("jf", "audit", "--sast", "--sca", "--secrets")
            else -> throw IllegalArgumentException("This scanner does not support target type '${target.type}'")
        }.apply {
            // Output flags and target follow the subcommand, e.g. a DIRECTORY target "src" gives
            // jf audit --sast --sca --secrets --format json src. The first element later becomes
            // commandLine and the rest becomes arguments.
            addAll(
                listOf("--format", "json", target.target),
            )
        }

        // process-based execution
        logger.debug {
            "Running scanner '$name', target: '${target.target} (${target.type})' " +
                "(${if (useProcess) "as process" else "in container"})"
        }

        // The debug flag changes only the CLI log level here, from INFO to DEBUG.
        val runResult = PlatformUtils.executeProcess(
            command = command,
            environment = mapOf(
                "CI" to "true",
                "JFROG_CLI_LOG_LEVEL" to (if (debug) "DEBUG" else "INFO"),
            )
        )

        // Stays null when there is no STDERR or fromBytes yields null; in that case the invocation
        // gets no stderr location.
        var errorLogArtifactIndex: Int? = null

        // mutableSetOf keeps insertion order, so an artifact's position in iteration is the index
        // that ArtifactLocation refers to.
        val artifacts = mutableSetOf<Artifact>()
        runResult.stdErr?.let { stdErr ->
            Artifact.fromBytes(
                bytes = stdErr,
                format = Format.PLAINTEXT,
                description = "Process STDERR log",
                roles = setOf(ArtifactRoles.STANDARD_STREAM),
            )?.also { artifact ->
                artifacts.add(artifact)
                // STDERR is added first, into an empty set, so this is 0, and a report captured
                // later gets index 1.
                errorLogArtifactIndex = artifacts.size - 1
            }
        }

        // Any nonzero exit code counts as failure, and then STDOUT is not captured, so the run
        // carries at most the STDERR log.
        val processError = runResult.exitCode != 0

        if (processError) {
            logger.error { "Exit code ${runResult.exitCode} indicates there was an error (target: '${target.target}')" }
        } else {
            logger.info { "Exit code ${runResult.exitCode} indicates there were no errors (target: '${target.target}')" }

            runResult.stdOut
                ?.let { stdOut ->
                    Artifact.fromBytes(
                        bytes = stdOut,
                        format = Format.JSON,
                        description = "$name scanner report",
                        roles = setOf(
                            ArtifactRoles.RESULT_FILE,
                            ArtifactRoles.UNMODIFIED,
                            ArtifactRoles.STANDARD_STREAM,
                        )
                    )
                }
                ?.also {
                    artifacts += it
                    logger.info { "Successfully captured scanner report for '${target.target}'" }
                } ?: run {
                // Reached when STDOUT is null or fromBytes yields null. The run is still returned
                // with executionSuccessful true, but it has no report artifact.
                logger.error { "Could not retrieve scanner report for '${target.target}'" }
            }
        }

        logger.info { "Scan finished: '${target.target}'" }


        // The Run has no results, so findings remain only in the raw JSON artifact.
        Run(
            tool = Tool(
                driver = ToolComponent(
                    name = toolName,
                    shortDescription = MultiformatMessageString("$toolName: '${target.target}' unprocessed run with artifacts"),
                ),
            ),
            invocations = listOf(
                Invocation(
                    executionSuccessful = !processError,
                    exitCode = runResult.exitCode,
                    startTimeUtc = startTimeUtc,
                    endTimeUtc = Clock.System.now(),
                    toolConfigurationNotifications = logger.getConfigurationNotifications(),
                    toolExecutionNotifications = logger.getExecutionNotifications(),
                    commandLine = command.first(),
                    arguments = command.drop(1),
                    // every captured artifact except the STDERR log
                    responseFiles = buildSet<ArtifactLocation> {
                        // Example: with STDERR at 0 and the report at 1 this gives {1}, and with
                        // no STDERR the report is 0 and this gives {0}. With no artifacts the set
                        // is empty and takeIf turns it into null.
                        for (i in artifacts.indices) {
                            if (i == errorLogArtifactIndex) continue
                            add(ArtifactLocation(index = i))
                        }
                    }.takeIf { it.isNotEmpty() },
                    stderr = errorLogArtifactIndex?.let { ArtifactLocation(index = it) }
                )
            ),
            artifacts = artifacts,
            properties = JsonObject(mapOf(RunExtraInfo.asJsonField(target, scanner = name)))
        )
    }

    // Only logs: each scan's process is started and finished inside scan, so nothing is left open
    // here.
    override fun close() {
        logger.info { "Closing" }
    }

    // Implements ScannerInfo itself so the class can delegate ScannerInfo by Companion, and the
    // names and targets can be read without an instance.
    public companion object: ScannerInfo {

        /**
         * The first entry is the canonical name returned by name, and allNames returns both
         * entries.
         */
        private val scannerNames = listOf("JFrog Xray", "Xray")

        // 'name' comes from interface

        override val name: String
            get() = scannerNames.first()

        override val allNames: List<String>
            get() = scannerNames

        /**
         * The name getter reads scannerNames, so scannerNames must stay declared above this line.
         * Companion properties initialise in order, and a reordering would read it before it is
         * set. This gives "Scanner for 'JFrog Xray'", and toolName becomes "Calbevik Scanner for
         * 'JFrog Xray'".
         */
        private val displayName = "Scanner for '$name'"

        // SARIF 'Tool' - name prefix
        private val toolName = "Calbevik $displayName"

        /**
         * scan's first require checks against this set, and the command builder has a branch for
         * each entry.
         */
        override val supportedTargets = setOf(
            TargetType.CONTAINER_IMAGE,
            TargetType.BINARY_ARTIFACT,
            TargetType.DIRECTORY,
        )

        /**
         * No scanner parameters are declared.
         */
        override val parameters: Map<String, ScannerParameterAttributes>
            get() = emptyMap()

    }
}
