/*
 * Holds one detected issue as a serializable value in which only the summary and the detecting
 * names are required, while every other field defaults to null or an empty set.
 */
package dev.calbevik.core.model.generic

import dev.calbevik.core.model.metadata.BasicProjectInfo
import dev.calbevik.core.model.scanner.ScanTarget
import kotlinx.serialization.Serializable

/**
 * Targets and projects default to null, while the other collections default to empty sets, so
 * readers must handle both absence forms; data-class equality compares every field, so duplicate
 * issues merge inside sets.
 */
@Serializable
data class Issue(
  val summary: String,
  val detectedBy: Set<String>,
  val status: IssueStatus? = null,
  val description: String? = null,
  val type: IssueType? = null,
  val severity: IssueSeverity? = null,
  val cvssInfo: CvssInfo? = null,
  val targets: Set<ScanTarget>? = null,
  val projects: Set<BasicProjectInfo>? = null,
  val identifiers: Set<String> = setOf(),
  val references: Set<String> = setOf(),
  val flags: Set<IssueFlag> = setOf(),
  val locations: Set<IssueLocation> = setOf(),
  val components: Set<Component> = setOf(),
  val paths: Set<Collection<String>> = setOf(),
)
