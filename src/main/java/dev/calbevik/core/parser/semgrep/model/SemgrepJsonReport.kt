package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.Serializable

/**
 * Top-level shape emitted by `semgrep --json`: the reported errors and the matched results.
 */
@Serializable
public data class SemgrepJsonReport(
    val errors: List<CliError>,
    val results: List<CliMatch>,
)
