package dev.calbevik.core.parser.snyk.model.sarif

import kotlinx.serialization.Serializable

/** Snyk SARIF property bag carrying tags. */
@Serializable
data class SnykSarifPropertyBag(
    val tags: List<String>? = null,
)
