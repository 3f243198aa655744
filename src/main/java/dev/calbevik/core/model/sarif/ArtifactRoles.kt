/*
 * Lists the roles a SARIF artifact can have as an enum that kotlinx serialization reads and writes
 * by each constant's @SerialName string rather than by its Kotlin name.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactRoles {
    @SerialName("analysisTarget") ANALYSIS_TARGET,
    @SerialName("attachment") ATTACHMENT,
    @SerialName("responseFile") RESPONSE_FILE,
    @SerialName("resultFile") RESULT_FILE,
    @SerialName("standardStream") STANDARD_STREAM,
    @SerialName("tracedFile") TRACED_FILE,
    @SerialName("unmodified") UNMODIFIED,
    @SerialName("modified") MODIFIED,
    @SerialName("added") ADDED,
    @SerialName("deleted") DELETED,
    @SerialName("renamed") RENAMED,
    @SerialName("uncontrolled") UNCONTROLLED,
    @SerialName("driver") DRIVER,
    @SerialName("extension") EXTENSION,
    @SerialName("translation") TRANSLATION,
    @SerialName("taxonomy") TAXONOMY,
    @SerialName("policy") POLICY,
    @SerialName("referencedOnCommandLine") REFERENCED_ON_COMMAND_LINE,
    @SerialName("memoryContents") MEMORY_CONTENTS,
    @SerialName("directory") DIRECTORY,
    @SerialName("userSpecifiedConfiguration") USER_SPECIFIED_CONFIGURATION,
    @SerialName("toolSpecifiedConfiguration") TOOL_SPECIFIED_CONFIGURATION,
    @SerialName("debugOutputFile") DEBUG_OUTPUT_FILE
}
