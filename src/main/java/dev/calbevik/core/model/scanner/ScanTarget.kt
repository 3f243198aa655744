/*
 * Serializable pair of a target string and its target type, which may be null.
 */
package dev.calbevik.core.model.scanner

import dev.calbevik.core.model.taxonomy.TargetType
import kotlinx.serialization.Serializable

@Serializable
data class ScanTarget(val target: String, val type: TargetType?)
