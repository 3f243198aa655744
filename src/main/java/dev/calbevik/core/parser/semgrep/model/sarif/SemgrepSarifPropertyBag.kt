package dev.calbevik.core.parser.semgrep.model.sarif

import kotlinx.serialization.Serializable

/**
 * Semgrep's SARIF `properties` bag (the Semgrep-specific extensions to the SARIF default
 * shape): optional tags and exposure.
 */
@Serializable
public data class SemgrepSarifPropertyBag(
    val tags: List<String>? = null,
    val exposure: String? = null,
)
