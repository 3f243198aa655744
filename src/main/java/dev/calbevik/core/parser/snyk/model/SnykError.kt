package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * Used when Snyk could not process the provided package manifest file.
 */
@Serializable
internal data class SnykError(val error: String)
