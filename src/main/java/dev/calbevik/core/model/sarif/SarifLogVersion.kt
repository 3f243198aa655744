/*
 * Lists the SARIF log versions; 2.1.0 is the only one.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class SarifLogVersion {
  /**
   * JSON uses the string 2.1.0, not this constant's name.
   */
  @SerialName("2.1.0") _2_1_0,
}
