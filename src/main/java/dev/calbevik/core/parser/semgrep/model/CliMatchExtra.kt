/*
 * Holds a match's extra details for kotlinx.serialization; a missing is_ignored or sca_info
 * decodes as false or null, while message, metadata and severity must be present.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CliMatchExtra(
    @SerialName("is_ignored") public val isIgnored: Boolean = false,
    public val message: String,
    public val metadata: Metadata,
    public val severity: MatchSeverity,
    @SerialName("sca_info") public val scaInfo: ScaInfo? = null,
)
