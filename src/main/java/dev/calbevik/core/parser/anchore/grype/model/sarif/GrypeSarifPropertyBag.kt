/*
 * Models a SARIF property bag for kotlinx.serialization, holding severity, purls and tags.
 */
package dev.calbevik.core.parser.anchore.grype.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null, and the hyphenated "security-severity" JSON key maps onto
 * securitySeverity.
 */
@Serializable
data class GrypeSarifPropertyBag(
    @SerialName("security-severity")
    val securitySeverity: String? = null,
    val purls: List<String>? = null,
    val tags: List<String>? = null,
)
