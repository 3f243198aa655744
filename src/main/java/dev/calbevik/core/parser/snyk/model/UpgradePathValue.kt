package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * Entries without a newVersion key still decode as null, but name and version must always be
 * present.
 */
@Serializable
data class UpgradePathValue(
	val name: String,
	val version: String,
	/**
	 * If value is null...
	 *
	 * 1. Snyk could not compute any upgrade path to resolve this vulnerability
	 * 2. Snyk is processing the attempt to compute an upgrade path to resolve this vulnerability
	 * 3. Snyk does not have an upgrade or patch available for this dependency
	 */
	val newVersion: String? = null
)
