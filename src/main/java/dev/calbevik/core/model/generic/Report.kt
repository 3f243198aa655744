/*
 * A shared constant for a report with no issues, typed as a read-only Collection<Issue>.
 */
package dev.calbevik.core.model.generic

val EMPTY_REPORT: Collection<Issue> = emptyList()
