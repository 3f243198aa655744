/*
 * Holds one serializable artifact entry, with optional location, contents, hashes, timestamp and
 * roles, and keeps unknown extras as a raw JSON object.
 */
package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When a key is absent on decode, parentIndex and length fall back to -1, roles to an empty set,
 * and the other fields to null.
 */
@Serializable
data class Artifact(
    val description: Message? = null,
    val location: ArtifactLocation? = null,
    val parentIndex: Int? = -1,
    val offset: Int? = null,
    val length: Int? = -1,
    val roles: Set<ArtifactRoles>? = emptySet(),
    val mimeType: String? = null,
    val contents: ArtifactContent? = null,
    val encoding: String? = null,
    val sourceLanguage: String? = null,
    val hashes: Map<String, String>? = null,
    val lastModifiedTimeUtc: Instant? = null,
    val properties: JsonObject? = null,
)
