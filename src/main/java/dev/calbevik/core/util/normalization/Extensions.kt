/*
 * Orders issue collections for normalization. preProcessed rejects empty input, warns about
 * already normalized issues, sorts by descending CVSS score, then re-sorts by scanner taxonomy
 * rank. Kotlin's sortedWith is stable, so rank becomes the primary key and severity breaks ties.
 */
package dev.calbevik.core.util.normalization

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import io.github.oshai.kotlinlogging.KotlinLogging

object Extensions {
    private val logger = KotlinLogging.logger {}

    fun Collection<Issue>.preProcessed(): Collection<Issue> {
        require(this.isNotEmpty()) { "Cannot normalize an empty issue list." }
        // Only a warning; flagged issues are still processed.
        if (this.any { it.flags.contains(IssueFlag.NORMALIZED) }) {
            logger.warn { "Processing issues that were previously normalized." }
        }
        return this.sortedBySeverity().sortedByScannerIdRank()
    }

    fun Collection<Issue>.sortedByScannerIdRank(): Collection<Issue> {
        // Passes true, so only scanner taxonomy entries affect this order.
        return this.sortedWith { a, b ->
            a.getTaxonomyRank(true).compareTo(b.getTaxonomyRank(true))
        }
    }

    fun Collection<Issue>.sortedByDetections(): Collection<Issue> {
        return this.sortedByDescending { it.detectedBy.size }
    }

    fun Collection<Issue>.sortedBySeverity(): Collection<Issue> {
        return this.sortedWith { a, b ->
            val cA = a.severity?.toCvssScore() ?: a.cvssInfo?.cvssScore ?: 0.0
            val cB = b.severity?.toCvssScore() ?: b.cvssInfo?.cvssScore ?: 0.0
            cB.compareTo(cA)
        }
    }

    // Lowest non-negative taxonomy rank of the issue, or Int.MAX_VALUE when none applies.
    fun Issue.getTaxonomyRank(scannerOnly: Boolean = false): Int {
        val taxonomy = IssueTaxonomy.fromIssueId(identifiers)
            .values
            .filter { !scannerOnly || it.isScanner }
            .filter { it.rank >= 0 }
            .minByOrNull { it.rank }
        return taxonomy?.rank ?: Int.MAX_VALUE
    }
}
