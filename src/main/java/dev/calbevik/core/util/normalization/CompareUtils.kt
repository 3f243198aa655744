/*
 * Compares two issue reports and returns one collection in which each issue gets a status of new,
 * removed, unchanged or unknown. compareReports logs warnings about suspect input, then normalizes
 * each report separately through NormalizationUtils, one project group at a time. Normalized
 * issues from both sides are keyed by project names and primary identifiers, and which side holds
 * a key decides the status. Issues the normalizer returns as unprocessed are appended with the
 * unknown status.
 */
package dev.calbevik.core.util.normalization

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueStatus
import dev.calbevik.core.model.taxonomy.Extensions
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class CompareUtils(
    private val logger: KLogger = KotlinLogging.logger { },
) {
    // Built with the same logger, so normalization warnings are written through the same logger as
    // the comparison warnings.
    val normalizationUtils: NormalizationUtils = NormalizationUtils(logger)

    fun compareReports(
        first: Collection<Issue>,
        second: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Collection<Issue> {
        // Each returned issue is a copy with a newly assigned status, so any status already
        // present on the input is lost.
        if (first.any { it.status != null } || second.any { it.status != null }) {
            logger.warn { "Compared reports already contain results of a previous comparison, this information will be overwritten by the new comparison" }
        }

        // Issues with null projects fall into one shared null group here and carry a null project
        // part in the matching key below.
        if (first.any { it.projects == null} || second.any { it.projects == null}) {
            logger.warn { "Compared reports contain issues without project information. Comparison may be incorrect" }
        }

        if (first.any { IssueFlag.NORMALIZED in it.flags} || second.any { IssueFlag.NORMALIZED in it.flags}) {
            logger.warn { "Avoid using normalized reports with this function - this may produce inconsistent results" }
        }

        logger.warn {
            """
                |
                | >> Report comparison functionality is currently EXPERIMENTAL.
                | >> We only support comparing reports normalized by primary issue identifier (CVE, GHSA, OSV, etc). Both reports will be normalized before comparison
                |       """.trimMargin()
        }

        // Normalization runs separately for each distinct projects value, and the fold
        // concatenates the per-group pairs; for example, groups giving 2 normalized plus 1
        // unprocessed and 3 plus 0 add up to 5 and 1.
        val normalizedFirstAndUnprocessed = first
            .groupBy { it.projects }
            .map {
                normalizationUtils.normalizeByIdentifier(it.value, preferredScanners)
            }
            .fold(Pair(emptyList<Issue>(), emptyList<Issue>())) { sum, element ->
                Pair(sum.first + element.first, sum.second + element.second)
            }

        val normalizedSecondAndUnprocessed = second
            .groupBy { it.projects }
            .map {
                normalizationUtils.normalizeByIdentifier(it.value, preferredScanners)
            }
            .fold(Pair(emptyList<Issue>(), emptyList<Issue>())) { sum, element ->
                Pair(sum.first + element.first, sum.second + element.second)
            }

        if (normalizedFirstAndUnprocessed.second.isNotEmpty() || normalizedSecondAndUnprocessed.second.isNotEmpty()) {
            logger.warn {
                "There were ${normalizedFirstAndUnprocessed.second.size + normalizedSecondAndUnprocessed.second.size} issues that we could not normalize by identifier. They will be marked as '${IssueStatus.UNKNOWN.displayName}'"
            }
        }

        // Issues are matched by upper-cased project names and upper-cased primary identifiers
        val firstGrouped = (normalizedFirstAndUnprocessed.first)
            .groupBy { issue ->
                issue.projects?.map { it.name.uppercase() } to Extensions.getPrimaryId(issue).sorted().map { it.uppercase() }.distinct()
            }
        // Identifiers are sorted before upper-casing and deduplicated after it, so ["ghsa-1",
        // "CVE-1", "cve-1"] becomes ["CVE-1", "GHSA-1"]. Project names keep their input order.
        val secondGrouped = (normalizedSecondAndUnprocessed.first)
            .groupBy { issue ->
                issue.projects?.map { it.name.uppercase() } to Extensions.getPrimaryId(issue).sorted().map { it.uppercase() }.distinct()
            }

        // Set union of the keys from both reports, so each key is visited once.
        val uniqueKeys = firstGrouped.keys + secondGrouped.keys

        // Matched issues come first, followed by every unprocessed issue from both reports with
        // the unknown status and no matching.
        return uniqueKeys
            .distinct()
            .flatMap { key ->
                val issuesInFirst = firstGrouped[key]
                val issuesInSecond = secondGrouped[key]

                return@flatMap if (issuesInFirst == null && issuesInSecond == null) {
                    TODO("Unexpected: both reports didn't contain issues with keys generated from these two reports")
                } else if (issuesInFirst == null && issuesInSecond != null) {
                    // A key found only in the second report marks its issues as new.
                    issuesInSecond.map { it.copy(status = IssueStatus.NEW) }
                } else if (issuesInFirst != null && issuesInSecond == null) {
                    // A key found only in the first report marks its issues as removed, using the
                    // first report's copies.
                    issuesInFirst.map { it.copy(status = IssueStatus.REMOVED) }
                } else if (issuesInFirst != null && issuesInSecond != null) {
                    if (issuesInFirst.size != issuesInSecond.size) {
                        TODO("Unexpected scenario: unchanged issue count differs between compared reports")
                    }

                    // For keys in both reports the second report's issues are returned, so their
                    // fields are kept over the first report's.
                    issuesInSecond.map { it.copy(status = IssueStatus.UNCHANGED) }
                } else {
                    TODO("An unexpected scenario while comparing reports")
                }
            } +
                (normalizedFirstAndUnprocessed.second + normalizedSecondAndUnprocessed.second).map { it.copy(status = IssueStatus.UNKNOWN) }
    }
}
