package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The runtime environment of the analysis tool run.
 *
 * @param commandLine The command line used to invoke the tool.
 * @param arguments The command line arguments passed to the tool.
 * @param responseFiles Response files supplied with the command line.
 * @param startTimeUtc The UTC instant at which the run started.
 * @param endTimeUtc The UTC instant at which the run ended.
 * @param exitCode The process exit code.
 * @param ruleConfigurationOverrides Tool-level rule configuration overrides.
 * @param notificationConfigurationOverrides Tool-level notification configuration overrides.
 * @param toolExecutionNotifications Structured execution notifications from the tool.
 * @param toolConfigurationNotifications Structured configuration notifications from the tool.
 * @param exitCodeDescription A human-readable description of the exit code.
 * @param exitSignalName The signal name if the process was terminated by a signal.
 * @param exitSignalNumber The signal number if the process was terminated by a signal.
 * @param processStartFailureMessage A message describing why the process failed to start.
 * @param executionSuccessful Whether the tool invocation succeeded.
 * @param machine The name of the machine on which the tool ran.
 * @param account The account under which the tool ran.
 * @param processId The OS-assigned process identifier.
 * @param executableLocation The location of the tool executable.
 * @param workingDirectory The working directory when the tool ran.
 * @param environmentVariables Key-value pairs of environment variables in effect.
 * @param stdin Location of the stdin stream content.
 * @param stdout Location of the stdout stream content.
 * @param stderr Location of the stderr stream content.
 * @param stdoutStderr Location of a single combined stdout-and-stderr stream content.
 * @param properties Invocation-scoped property bag.
 */
@Serializable
public data class Invocation(
    val commandLine: String? = null,
    val arguments: List<String>? = emptyList(),
    val responseFiles: Set<ArtifactLocation>? = emptySet(),
    val startTimeUtc: Instant? = null,
    val endTimeUtc: Instant? = null,
    val exitCode: Int? = null,
    val ruleConfigurationOverrides: Set<ConfigurationOverride>? = emptySet(),
    val notificationConfigurationOverrides: Set<ConfigurationOverride>? = emptySet(),
    val toolExecutionNotifications: List<Notification>? = emptyList(),
    val toolConfigurationNotifications: List<Notification>? = emptyList(),
    val exitCodeDescription: String? = null,
    val exitSignalName: String? = null,
    val exitSignalNumber: Int? = null,
    val processStartFailureMessage: String? = null,
    val executionSuccessful: Boolean,
    val machine: String? = null,
    val account: String? = null,
    val processId: Int? = null,
    val executableLocation: ArtifactLocation? = null,
    val workingDirectory: ArtifactLocation? = null,
    val environmentVariables: Map<String, String>? = null,
    val stdin: ArtifactLocation? = null,
    val stdout: ArtifactLocation? = null,
    val stderr: ArtifactLocation? = null,
    val stdoutStderr: ArtifactLocation? = null,
    val properties: JsonObject? = null,
)
