/*
 * Holds a whole decoded report: its matches, scanned source and distribution.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

@Serializable
data class GrypeJsonReport(
    val matches: Collection<Match>,
    val source: Source,
    val distro: Distribution,
)
