/*
 * Holds four string collections that kotlinx.serialization decodes.
 */
package dev.calbevik.core.util.config.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty set, so an omitted key decodes as empty.
 */
@Serializable
data class ScannerConfig(
  val prefer: Collection<String> = setOf(),
  val only: Collection<String> = setOf(),
  val disable: Collection<String> = setOf(),
  val enable: Collection<String> = setOf(),
)
