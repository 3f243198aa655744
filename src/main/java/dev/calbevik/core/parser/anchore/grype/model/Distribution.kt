/*
 * Holds a serializable distribution name, version and nullable idLike collection.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

@Serializable
data class Distribution(
  val name: String,
  val version: String,
  val idLike: Collection<String>?,
)
