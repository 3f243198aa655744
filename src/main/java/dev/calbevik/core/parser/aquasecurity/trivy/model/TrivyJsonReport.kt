/*
 * Models the top level of a Trivy JSON scan report for kotlinx.serialization, mapping each
 * capitalized JSON key onto a Kotlin property.
 */
package dev.calbevik.core.parser.aquasecurity.trivy.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Each property defaults to null, so a report missing any of these keys still decodes.
 */
@Serializable
public data class TrivyJsonReport(
    @SerialName("SchemaVersion")
    val schemaVersion: Int? = null,
    @SerialName("CreatedAt")
    val createdAt: Instant? = null,
    @SerialName("ArtifactName")
    val artifactName: String? = null,
    @SerialName("ArtifactType")
    val artifactType: String? = null,
    @SerialName("Metadata")
    val metadata: Metadata? = null,
    @SerialName("Results")
    val results: Collection<Result>? = null,
)
