package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A location visited by an analysis tool while simulating or monitoring the program under analysis.
 */
@Serializable
public data class ThreadFlowLocation(
    val index: Int? = -1,
    val location: Location? = null,
    val stack: Stack? = null,
    val kinds: Set<String>? = emptySet(),
    val taxa: Set<ReportingDescriptorReference>? = emptySet(),
    val module: String? = null,
    val state: Map<String, MultiformatMessageString>? = null,
    val nestingLevel: Int? = null,
    val executionOrder: Int? = -1,
    val executionTimeUtc: Instant? = null,
    val importance: ThreadFlowLocationImportance? = ThreadFlowLocationImportance.IMPORTANT,
    val webRequest: WebRequest? = null,
    val webResponse: WebResponse? = null,
    val properties: JsonObject? = null
)
