package dev.calbevik.core.model.taxonomy

import dev.calbevik.core.model.generic.Issue
import kotlin.jvm.JvmName

object Extensions {

    /**
     * The issue's ids of its most primary known kind (lowest rank); empty when it has no known id.
     */
    fun getPrimaryId(issue: Issue): List<String> {
        val kinds = IssueTaxonomy.fromIssueId(issue.identifiers, true)
        val best = kinds.values.minOfOrNull { it.rank } ?: return emptyList()
        return kinds.filterValues { it.rank == best }.keys.toList()
    }

    @JvmName("primaryIdOf")
    fun Issue.getPrimaryId(): List<String> = getPrimaryId(this)

    /**
     * The issue's ids assigned by a scanner's own vendor database.
     */
    fun getScannerIssueId(issue: Issue): List<String> = IssueTaxonomy.fromIssueId(issue.identifiers).filterValues { it.isScanner }.keys.toList()
}
