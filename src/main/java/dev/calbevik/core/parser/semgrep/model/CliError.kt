package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A structured error object.
 */
@Serializable
data class CliError(
    val code: Int,
    val level: ErrorSeverity,
    @SerialName("rule_id") val ruleId: String? = null,
    val message: String? = null,
    val path: String? = null,
    @SerialName("long_msg") val longMsg: String? = null,
    @SerialName("short_msg") val shortMsg: String? = null,
    val help: String? = null,
)
