package dev.calbevik.core.parser.snyk.model.sarif

import kotlinx.serialization.Serializable

/** SARIF property bag with Snyk Code fields. */
@Serializable
data class SnykCodeSarifPropertyBag(
    val tags: List<String>? = null,
    val priorityScore: Int? = null,
    val isAutofixable: Boolean? = null,
    val cwe: List<String>? = null,
)
