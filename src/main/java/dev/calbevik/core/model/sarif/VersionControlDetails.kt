/*
 * Holds version-control details for a SARIF log; only repositoryUri is required, and every other
 * field defaults to null when omitted.
 */
package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * asOfTimeUtc is serialized through kotlinx.datetime's Instant serializer as an ISO-8601 string.
 */
@Serializable
data class VersionControlDetails(
    val repositoryUri: String,
    val revisionId: String? = null,
    val branch: String? = null,
    val revisionTag: String? = null,
    val asOfTimeUtc: Instant? = null,
    val mappedTo: ArtifactLocation? = null,
    val properties: JsonObject? = null,
)
