/*
 * Runs the Grype scanner against a container image, a directory or a single binary and wraps the
 * outcome in a SARIF Run. It can run Grype either as a local "grype" process or inside the
 * anchore/grype container. scan checks the target type, builds one argument list for both modes
 * and executes it. It then turns stderr, stdout and, on exit code zero, the JSON report into
 * artifacts. It records where each stream sits in the artifact set so the invocation can point at
 * the streams and list the remaining artifacts as response files. The class delegates ScannerInfo
 * to its companion.
 */
package dev.calbevik.core.scanner.anchore.grype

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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject

class ScannerAnchoreGrype(
  logger: KLogger = KotlinLogging.logger {},
) : ScannerProcessBased, ScannerContainerBased, ScannerInfo by Companion {
  // Holds the scanner's fixed metadata; because the class delegates ScannerInfo to it, every
  // instance reports the same name, names, parameters and targets.
  companion object : ScannerInfo {
    const val IMAGE_NAME = "anchore/grype:latest"

    /**
     * Directories and binaries are copied under this container path, and container runs report it
     * as the basePath in the run properties.
     */
    private const val CONTAINER_PATH_TARGET = "/files"
    /**
     * Grype writes the report here inside the container, and the same path is requested back
     * through getFiles and getFile.
     */
    private const val CONTAINER_PATH_REPORT_FILE = "/tmp/report.json"

    /**
     * Order matters: the first entry is the primary name that name returns and that goes into the
     * display and tool names.
     */
    private val scannerNames = listOf("Anchore Grype", "Grype")

    override val name: String
        get() = scannerNames.first()

    override val allNames: List<String>
        get() = scannerNames

    /**
     * Evaluated once from the first listed name, giving "Scanner for 'Anchore Grype'" and the tool
     * name "Calbevik Scanner for 'Anchore Grype'".
     */
    private val displayName = "Scanner for '$name'"

    private val toolName = "Calbevik $displayName"

    /**
     * No parameters are declared, and scan never reads its parameters argument.
     */
    override val parameters: Map<String, ScannerParameterAttributes>
        get() = emptyMap()

    override val supportedTargets: Collection<TargetType> =
        setOf(
            TargetType.CONTAINER_IMAGE,
            TargetType.DIRECTORY,
            TargetType.BINARY_ARTIFACT,
        )
  }

  // Wraps the injected logger; the notifications it collects are read into the invocation when
  // scan builds the Run.
  private val logger = SarifLogger(logger)
  // Serializes process-mode executions across concurrent scan calls on one instance; container
  // runs do not take the lock.
  private val mutex = Mutex()

  override suspend fun scan(
    target: ScanTarget,
    parameters: Map<String, *>,
    useProcess: Boolean,
    debug: Boolean,
  ): Run =
    withContext(Dispatchers.IO) {
      // Throws IllegalArgumentException before any temp path is created or anything runs.
      require(target.type in supportedTargets) {
        "Scanner '$name' does not support target type ${target.type} (supported: ${supportedTargets.joinToString()})"
      }

      val startTimeUtc = Clock.System.now()
      logger.info { "Starting scan: '${target.target}'" }

      // A temp path is created in both modes but serves as the report file only in process mode;
      // it is closed after the report is read.
      val reportTempPath = PlatformUtils.createTempPath()
      val reportFilePath =
        if (useProcess) {
          reportTempPath.toString()
        } else {
          CONTAINER_PATH_REPORT_FILE
        }

      // In container mode no executable is added, so the list starts with the target and the whole
      // list is handed to the container as its command.
      val command = mutableListOf<String>()
      if (useProcess) {
        command.add("grype")
      }

      val execTarget =
        if (useProcess) {
          target.target
        } else {
          // Images pass through unchanged, and directories are addressed with Grype's "dir:"
          // prefix on the mount point.
          when (target.type) {
            TargetType.CONTAINER_IMAGE -> target.target
            // For example, a target of "/home/u/app.jar" becomes "/files/app.jar", which matches
            // the key under which addFiles copies it.
            TargetType.BINARY_ARTIFACT -> "$CONTAINER_PATH_TARGET/${Path(target.target).name}"
            else -> "dir:$CONTAINER_PATH_TARGET"
          }
        }
      // Output is JSON written to reportFilePath, and debug raises verbosity from "-v" to "-vv".
      command.addAll(
        listOf(
          execTarget,
          "--output",
          "JSON",
          "--file",
          reportFilePath,
          if (debug) "-vv" else "-v",
        ),
      )

      logger.debug {
        "Running scanner '$name', target: '${target.target} (${target.type})' (${if (useProcess) "as process" else "in container"})"
      }

      val result: RunResult =
        if (useProcess) {
          mutex.withLock { PlatformUtils.executeProcess(command) }
        } else {
          // Maps container paths to host sources; images need no files, and the boolean flag is
          // true only for the directory case.
          val addFiles =
            when (target.type) {
              TargetType.CONTAINER_IMAGE -> emptyMap()
              TargetType.BINARY_ARTIFACT ->
                mapOf("$CONTAINER_PATH_TARGET/${Path(target.target).name}" to FileInfo(Path(target.target), false))

              else -> mapOf(CONTAINER_PATH_TARGET to FileInfo(Path(target.target), true))
            }
          // Listing the report in getFiles makes it available later through getFile on the
          // returned ContainerRunResult.
          ContainerController.runContainer(
            imageName = IMAGE_NAME,
            addFiles = addFiles,
            command = command,
            getFiles = listOf(reportFilePath),
          )
        }

      // mutableSetOf keeps insertion order, so size - 1 right after an add is the position of that
      // artifact; stderr is added first, making it index 0 and stdout index 1 when both exist.
      var stdErrArtifactIndex: Int? = null
      var stdOutArtifactIndex: Int? = null
      val artifacts =
        mutableSetOf<Artifact>().apply {
          result.stdErr?.let {
            val stdErrArtifact =
              Artifact.fromBytes(
                it,
                Format.PLAINTEXT,
                "Process STDERR log",
                setOf(ArtifactRoles.STANDARD_STREAM),
              )
            // When fromBytes yields null, the index stays null and the invocation omits that
            // stream.
            if (stdErrArtifact != null) {
              add(stdErrArtifact)
              stdErrArtifactIndex = size - 1
            }
          }

          result.stdOut?.let {
            val stdOutArtifact =
              Artifact.fromBytes(
                it,
                Format.PLAINTEXT,
                "Process STDOUT log",
                setOf(ArtifactRoles.STANDARD_STREAM),
              )
            if (stdOutArtifact != null) {
              add(stdOutArtifact)
              stdOutArtifactIndex = size - 1
            }
          }
        }

      // Any non-zero exit code counts as failure, and in that case the report is not even read.
      val processError = result.exitCode != 0

      when {
        processError -> logger.error { "Exit code ${result.exitCode} indicates there was an error (target: '${target.target}')" }
        else -> {
          logger.info { "Exit code ${result.exitCode} indicates there were no errors (target: '${target.target}')" }
          val reportBytes =
            if (result is ContainerRunResult) {
              result.getFile(reportFilePath)
            } else {
              reportFilePath.readBytesOrNull()
            }

          if (reportBytes != null) {
            val artifact =
              Artifact.fromBytes(
                reportBytes,
                Format.JSON,
                "$name scanner report",
                setOf(
                  ArtifactRoles.RESULT_FILE,
                  ArtifactRoles.UNMODIFIED,
                  ArtifactRoles.REFERENCED_ON_COMMAND_LINE,
                ),
              )
            // Failing to build the artifact only logs an error; the run is still returned with
            // executionSuccessful true.
            if (artifact != null) {
              artifacts += artifact
              logger.info { "Successfully captured scanner report for '${target.target}'" }
            } else {
              logger.error { "Could not retrieve scanner report for '${target.target}'" }
            }
          } else {
            logger.error { "Could not retrieve scanner report for '${target.target}'" }
          }
        }
      }

      // A process run's host temp report is deleted once read; a container run left none there.
      reportTempPath.close()
      logger.info { "Scan finished: '${target.target}'" }

      // In container mode command.first() is the target, so commandLine holds the target string
      // and arguments hold the options.
      return@withContext Run(
        tool =
          Tool(
            ToolComponent(
              name = toolName,
              fullDescription =
                MultiformatMessageString(text = "$toolName: '${target.target}' unprocessed run with artifacts"),
            ),
          ),
        invocations =
          listOf(
            Invocation(
              commandLine = command.first(),
              arguments = command.drop(1),
              // every artifact except the captured output streams
              responseFiles =
                if (artifacts.isNotEmpty()) {
                  (0..<artifacts.size)
                    .filterNot {
                      // With stderr, stdout and report at indices 0, 1 and 2, both filters leave
                      // {2}; without a report, the empty set becomes null through takeIf.
                      it == stdOutArtifactIndex
                    }.filterNot {
                      it == stdErrArtifactIndex
                    }.map {
                      ArtifactLocation(index = it)
                    }.toSet()
                    .takeIf { it.isNotEmpty() }
                } else {
                  // With no artifacts at all, responseFiles is null rather than empty.
                  null
                },
              startTimeUtc = startTimeUtc,
              endTimeUtc = Clock.System.now(),
              exitCode = result.exitCode,
              executionSuccessful = !processError,
              stdout = stdOutArtifactIndex?.let { index -> ArtifactLocation(index = index) },
              stderr = stdErrArtifactIndex?.let { index -> ArtifactLocation(index = index) },
              toolConfigurationNotifications = logger.getConfigurationNotifications(),
              toolExecutionNotifications = logger.getExecutionNotifications(),
            ),
          ),
        artifacts = artifacts,
        properties =
          JsonObject(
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

  // Only logs, because per-scan resources such as the temp path are released inside scan.
  override fun close() = logger.info { "Closing" }
}
