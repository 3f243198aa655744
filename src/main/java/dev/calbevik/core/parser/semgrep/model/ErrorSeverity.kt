/*
 * Three severity levels, decoded from the lowercase strings error, warn and info.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ErrorSeverity { @SerialName("error") ERROR, @SerialName("warn") WARN, @SerialName("info") INFO }
