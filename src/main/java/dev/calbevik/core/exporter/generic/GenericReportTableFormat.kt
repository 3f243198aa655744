/*
 * Turns each Issue into a row of text cells for a tabular report, and keeps a matching list of
 * column headers. Each issue's identifiers are split into scanner, primary, CWE and remaining
 * groups, and each group gets its own column. Values with several entries are sorted and joined
 * with newlines, and most null or empty values become noDataMarker. All rows are built once, when
 * the object is constructed.
 */
package dev.calbevik.core.exporter.generic

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.taxonomy.Extensions
import dev.calbevik.core.model.taxonomy.IssueTaxonomy

class GenericReportTableFormat(
    report: Collection<Issue>,
    noDataMarker: String = "--"
) {
    /**
     * Each inner list holds 20 cells in the same order as headers. Any column added, removed or
     * moved must change both lists together.
     */
    val values: Collection<Collection<String>> = report.map { issue ->
        val primaryId = Extensions.getPrimaryId(issue)
        // The prefix match ignores case, so "cwe-79" is counted too; the identifier keeps its own
        // letter case.
        val cweId = issue.identifiers.filter { it.startsWith("CWE-", true) }
        val scannerId = Extensions.getScannerIssueId(issue)
        // Drops any identifier that is already in the primary, CWE or scanner groups. For example,
        // identifiers CWE-79 and one primary id leave this list empty, so the Other cell shows
        // noDataMarker.
        val remainingId = issue.identifiers.filterNot { id -> (primaryId + cweId + scannerId).contains(id) }

        // The Components and Fix Versions cells sort by the same key (purl, else id), so line n of
        // each cell describes the same component.
        listOf(
            // Status
            issue.status?.displayName ?: noDataMarker,
            // Project
            issue.projects?.joinToString("\n") { "${it.name} @ ${it.version ?: noDataMarker}" }
                ?.ifEmpty { noDataMarker }
                ?: noDataMarker,
            // Target
            issue.targets?.joinToString("\n") { it.target }
                ?.ifEmpty { noDataMarker }
                ?: noDataMarker,
            // Type
            issue.type?.toString() ?: noDataMarker,
            // Severity
            issue.severity?.toString() ?: noDataMarker,
            // Scanner Identifier
            scannerId.sorted().joinToString("\n").ifBlank { noDataMarker },
            // Primary Identifier
            primaryId.sorted().joinToString("\n").ifBlank { noDataMarker },
            // CWE
            cweId.sorted().joinToString("\n").ifBlank { noDataMarker },
            // All Other Identifiers
            remainingId.sortedBy { id -> IssueTaxonomy.fromIssueId(id).rank }.joinToString("\n").ifBlank { noDataMarker },
            // Summary
            issue.summary,
            // Detected By
            issue.detectedBy.sorted().joinToString("\n"),
            // Number of Detections
            issue.detectedBy.size.toString(),
            // Number of Identifiers
            issue.identifiers.size.toString(),
            // Description
            issue.description ?: noDataMarker,
            // CVSS Score
            issue.cvssInfo?.cvssScore?.toString() ?: noDataMarker,
            // flags
            if (issue.flags.isNotEmpty()) issue.flags.sorted().joinToString("\n") else noDataMarker,
            // Components (PURL preferred or ID if PURL missing)
            if (issue.components.isNotEmpty()) issue.components.sortedBy { it.purl ?: it.id }.joinToString("\n") { it.purl ?: it.id } else noDataMarker,
            // Fixed Versions (Components)
            if (issue.components.isNotEmpty()) issue.components.sortedBy { it.purl ?: it.id }.joinToString("\n") { it.fixVersions?.joinToString(", ") ?: noDataMarker } else noDataMarker,
            // Locations
            if (issue.locations.isNotEmpty()) issue.locations.sortedBy { it.path }.joinToString("\n") { loc -> "${loc.path}${loc.lineNumber?.let { ":$it" } ?: ""}" } else noDataMarker,
            // References
            if (issue.references.isNotEmpty()) issue.references.sorted().joinToString("\n") else noDataMarker,
        )
    }

    companion object {
        /**
         * The "Other Identifiers" column lists its values in IssueTaxonomy rank order, not
         * alphabetically.
         */
        val headers: List<String> = listOf(
            "Status",
            "Project",
            "Target",
            "Type",
            "Severity",
            "Scanner Identifier",
            "Primary Identifier",
            "CWE",
            "Other Identifiers",
            "Summary",
            "Detected By",
            "Scanner Detections",
            "Identifier Count",
            "Description",
            "CVSS Score",
            "Flags",
            "Components",
            "Fix Versions (Components)",
            "Locations",
            "References",
        )
    }
}
