/*
 * Serializable base-image remediation result: a raw string code plus its list of advice entries.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class BaseImageRemediation(
    val code: String,
    val advice: List<Advice>,
) {
    @Serializable
    enum class Code {
        REMEDIATION_AVAILABLE,
        NO_REMEDIATION_AVAILABLE,
        SCRATCH_BASE_IMAGE,
        UNTRACKED_NEW_OS,
        UNTRACKED_OLD_OS,
    }
}
