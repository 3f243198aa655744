/*
 * Models one decoded match; the serialized check_id key maps to checkId, with the start position
 * and extra details nested inside.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CliMatch(
    @SerialName("check_id") public val checkId: String,
    public val path: String,
    public val start: Position,
    public val extra: CliMatchExtra,
)
