/*
 * Models a SARIF property bag decoded with kotlinx.serialization, where every field defaults to
 * null when its key is absent.
 */
package dev.calbevik.core.parser.aquasecurity.trivy.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the hyphenated security-severity key onto a legal Kotlin property name.
 */
@Serializable
data class TrivySarifPropertyBag(
    @SerialName(value = "security-severity")
    val securitySeverity: String? = null,

    val imageID: String? = null,
    val imageName: String? = null,
    val repoDigests: List<String>? = null,
    val repoTags: List<String>? = null,

    val tags: List<String>? = null,
)
