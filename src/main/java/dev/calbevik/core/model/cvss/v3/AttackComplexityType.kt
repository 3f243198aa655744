/*
 * Two serializable constants, HIGH and LOW, encoded as those exact strings.
 */
package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttackComplexityType { @SerialName("HIGH") HIGH, @SerialName("LOW") LOW }
