/*
 * Models SARIF run automation details for kotlinx serialization.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Null defaults let decoding accept JSON that omits any field.
 */
@Serializable
data class RunAutomationDetails(
  val description: Message? = null,
  val id: String? = null,
  val guid: String? = null,
  val correlationGuid: String? = null,
  val properties: JsonObject? = null,
)
