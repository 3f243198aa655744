/*
 * Runs the Semgrep CLI on a directory, either as a host process or inside a container, and wraps
 * the outcome in a SARIF Run without parsing any findings. scan checks the target type and
 * required parameters, builds one command line for both modes, executes it, then stores stderr,
 * stdout and the JSON report as artifacts. It records each artifact's position in an Invocation.
 * Scanner metadata and the fixed container paths live in the companion, which the class delegates
 * ScannerInfo to. The Invocation's notifications are read back from the same SarifLogger that scan
 * writes its messages to.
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
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject

/**
 * The given logger is only used to build the SarifLogger below.
 */
class ScannerSemgrep(
  logger: KLogger = KotlinLogging.logger { },
) : ScannerProcessBased, ScannerContainerBased, ScannerInfo by Companion {

  // Messages logged here are read back later through getExecutionNotifications and
  // getConfigurationNotifications.
  private val logger = SarifLogger(logger)

  // Acts as the ScannerInfo implementation for every instance, so metadata is available without
  // constructing a scanner.
  companion object : ScannerInfo {
    const val IMAGE_NAME: String = "semgrep/semgrep:latest"

    override val allNames: List<String> = listOf(
      "Semgrep",
      "Semgrep OSS",
      "Semgrep PRO",
    )

    // Always the first alias, so name is "Semgrep".
    override val name: String
      get() = allNames.first()

    private val displayName = "Scanner for '${name}'"
    // Evaluates to "Calbevik Scanner for 'Semgrep'" and becomes the SARIF driver name.
    private val toolName = "Calbevik ${displayName}"

    override val supportedTargets: Collection<TargetType> = setOf(
      TargetType.DIRECTORY,
    )

    // Neither entry is required, so the required-parameter check in scan currently passes for any
    // map.
    override val parameters: Map<String, ScannerParameterAttributes> = mapOf(
      // @formatter:off
      Params.METRICS.name                    to ScannerParameterAttributes(type = ParameterType.COMMAND_LINE, required = false, secret = false),
      Params.SEMGREP_APP_TOKEN.name          to ScannerParameterAttributes(type = ParameterType.ENVIRONMENT,  required = false, secret = true),
      // @formatter:on
    )

    // The target directory is copied and unpacked here in container mode, and this path is
    // reported as the run's basePath.
    private const val CONTAINER_PATH_TARGET: String = "/src"
    private const val CONTAINER_PATH_REPORT_FILE: String = "/tmp/report.json"
  }

  enum class Params {
    METRICS,
    SEMGREP_APP_TOKEN,
  }

  @OptIn(
    // TODO: Check if we can get rid of this
    ExperimentalTime::class,
  )
  // Runs on Dispatchers.IO. Invalid input throws IllegalArgumentException before any process or
  // container starts; a failing scanner still yields a Run.
  override suspend fun scan(
    target: ScanTarget,
    parameters: Map<String, Any?>,
    useProcess: Boolean,
    debug: Boolean,
  ): Run = withContext(Dispatchers.IO) {

    if (target.type !in supportedTargets) {
      throw IllegalArgumentException(
        "Scanner '$name' does not support target type ${target.type} (supported: ${
          supportedTargets.joinToString()
        })"
      )
    }

    // containsAll on an empty required set is true, so this throws only once some parameter is
    // marked required.
    if (!parameters.keys.containsAll(Companion.parameters.filter { it.value.required }.keys)) {
      throw IllegalArgumentException("Scanner '$name' requires parameters: ${
        Companion.parameters.filter { it.value.required }.keys.joinToString { "'$it'" }
      }")
    }

    // Keeps only keys declared as ENVIRONMENT, here just SEMGREP_APP_TOKEN; a non-String value for
    // such a key makes the cast throw.
    val scannerEnvironment = parameters
      .filterKeys { key ->
        Companion.parameters.filterValues { it.type == ParameterType.ENVIRONMENT }.keys.contains(key)
      }
      .mapValues {
        it.value as String
      }

    val startTimeUtc = Clock.System.now()

    // A process writes its report to a fresh host temp path. A container writes to a fixed path
    // inside it, which is then copied out through getFiles.
    val reportTempPath = PlatformUtils.createTempPath()
    val reportFile = when {
      useProcess -> reportTempPath.toString()
      else -> CONTAINER_PATH_REPORT_FILE
    }

    // For a process scanning /work with a temp report path, this starts as semgrep scan
    // --config=auto /work --output=<temp path> --json.
    val command = mutableListOf(
      "semgrep",
      "scan",
      "--config=auto",
      if (useProcess) target.target else CONTAINER_PATH_TARGET,
      "--output=${reportFile}",
      "--json",
    )

    // Any token value adds --pro; the token itself reaches Semgrep only through the environment,
    // never the command line.
    scannerEnvironment[Params.SEMGREP_APP_TOKEN.name]
      ?.let {
        logger.info { "${Params.SEMGREP_APP_TOKEN.name} was provided - enabling $name PRO functionality" }
        command.add("--pro")
      }

    (parameters[Params.METRICS.name] as? Boolean)
      ?.let {
        // Only an explicit Boolean false turns metrics off; true, a missing value or a non-Boolean
        // value leaves Semgrep's default.
        when (it) {
          true -> {
            // NOP
          }

          false -> {
            command.add("--metrics=off")
          }
        }
      }

    if (debug) {
      command.add("--debug")
    }

    logger.info { "Starting scan: '${target.target}'" }

    logger.debug { "Running scanner '$name', target: '${target.target} (${target.type})' (${if (useProcess) "as process" else "in container"})" }
    val runResult: RunResult = when {
      useProcess -> {
        PlatformUtils.executeProcess(
          command = command,
          environment = scannerEnvironment,
        )
      }

      else -> {
        // The report path is listed in getFiles so it is copied out of the container and can later
        // be read with getFile.
        ContainerController.runContainer(
          imageName = IMAGE_NAME,
          addFiles = mapOf(
            CONTAINER_PATH_TARGET to FileInfo(
              pathOrContents = Path(target.target),
              unpack = true,
            ),
          ),
          environment = scannerEnvironment,
          command = command,
          getFiles = listOf(reportFile),
        )
      }
    }

    // An artifact's index is its insertion position, which the Invocation uses to reference it.
    val artifacts = mutableSetOf<Artifact>()
    var stdoutArtifactIndex: Int? = null
    var stderrArtifactIndex: Int? = null

    runResult.stdErr
      ?.let {
        Artifact.fromBytes(
          bytes = it,
          format = Format.PLAINTEXT,
          description = "Process STDERR log",
          roles = setOf(ArtifactRoles.STANDARD_STREAM),
        )?.let { artifact ->
          artifacts += artifact
          // stderr is added first, so when present its index is 0.
          stderrArtifactIndex = artifacts.size - 1
        }
      }

    runResult.stdOut
      ?.let {
        Artifact.fromBytes(
          bytes = it,
          format = Format.PLAINTEXT,
          description = "Process STDOUT log",
          roles = setOf(ArtifactRoles.STANDARD_STREAM),
        )?.let { artifact ->
          artifacts += artifact
          stdoutArtifactIndex = artifacts.size - 1
        }
      }

    // Exit codes 0 and 1 count as a successful run
    val processError = runResult.exitCode !in 0..1

    // The report is looked for only on exit codes 0 or 1; any other code leaves the artifacts with
    // just the streams.
    when {
      processError -> {
        logger.error { "Exit code ${runResult.exitCode} indicates there was an error (target: '${target.target}')" }
      }

      else -> {
        logger.info { "Exit code ${runResult.exitCode} indicates there were no errors (target: '${target.target}')" }

        // A container result carries the copied file, while a process run reads the host temp
        // path.
        val scannerOutputBytes = when (runResult) {
          is ContainerRunResult -> {
            runResult.getFile(reportFile)
          }

          else -> {
            reportFile.readBytesOrNull()
          }
        }

        // Stays false both when no bytes were read and when fromBytes returns null.
        var reportCaptured = false

        if (scannerOutputBytes != null) {
          Artifact.fromBytes(
            bytes = scannerOutputBytes,
            format = Format.JSON,
            description = "${this@ScannerSemgrep.name} scanner report",
            roles = setOf(ArtifactRoles.RESULT_FILE, ArtifactRoles.UNMODIFIED, ArtifactRoles.REFERENCED_ON_COMMAND_LINE),
          )?.let { artifact ->
            artifacts += artifact
            logger.info { "Successfully captured scanner report for '${target.target}'" }
            reportCaptured = true
          }
        }

        // A missing report is only logged; the Run is still built and executionSuccessful stays
        // true.
        if (!reportCaptured) {
          logger.error { "Could not retrieve scanner report for '${target.target}'" }
        }
      }
    }

    // A process run's host temp report is deleted once read; a container run left none there.
    reportTempPath.close()
    logger.info { "Scan finished: '${target.target}'" }

    // With stderr at 0, stdout at 1 and the report at 2, responseFiles is {2}; without a report
    // the set is empty and becomes null.
    val invocation = Invocation(
      commandLine = command.first(),
      arguments = command.drop(1),
      // All artifacts except the standard streams
      responseFiles = (0 until artifacts.size)
        .filterNot { it == stdoutArtifactIndex }
        .filterNot { it == stderrArtifactIndex }
        .map {
          ArtifactLocation(
            index = it,
          )
        }
        .toSet()
        .ifEmpty { null },
      startTimeUtc = startTimeUtc,
      endTimeUtc = Clock.System.now(),
      exitCode = runResult.exitCode,
      executionSuccessful = !processError,
      stdout = stdoutArtifactIndex?.let {
        ArtifactLocation(
          index = it,
        )
      },
      stderr = stderrArtifactIndex?.let {
        ArtifactLocation(
          index = it,
        )
      },
      toolExecutionNotifications = logger.getExecutionNotifications(),
      toolConfigurationNotifications = logger.getConfigurationNotifications(),
    )

    // The driver description marks this Run as raw output, with results still inside the report
    // artifact.
    Run(
      tool = Tool(
        driver = ToolComponent(
          name = toolName,
          shortDescription = MultiformatMessageString(text = "${toolName}: '${target.target}' unprocessed run with artifacts"),
        ),
      ),
      invocations = listOf(
        invocation,
      ),
      artifacts = artifacts,
      properties = JsonObject(
        mapOf(
          RunExtraInfo.asJsonField(
            target = target,
            scanner = name,
            basePath = CONTAINER_PATH_TARGET.takeIf { !useProcess },
          ),
        ),
      ),
    )
  }

  // Holds no resources of its own, so closing only logs.
  override fun close() {
    logger.info { "Closing" }
  }

}
