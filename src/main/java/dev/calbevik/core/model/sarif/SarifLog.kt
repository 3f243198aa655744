package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Static Analysis Results Interchange Format (SARIF) Version 2.1.0 log.
 */
@Serializable
public data class SarifLog(
  public val `$schema`: String? = null,
  val version: SarifLogVersion,
  val runs: Collection<Run> = emptyList(),
  val inlineExternalProperties: Set<ExternalProperties>? = emptySet(),
  val properties: JsonObject? = null,
)
