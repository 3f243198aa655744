/*
 * Wraps a serializable list of upgrade path entries.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer for this class.
 */
@Serializable
data class UpgradePath(
	val path: List<UpgradePathValue>
)
