package dev.calbevik.core.util.normalization

import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.BasicProjectInfo
import dev.calbevik.core.model.normalization.PreferredInfo
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.Extensions.getPrimaryId
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.normalization.Extensions.preProcessed
import dev.calbevik.core.util.normalization.Extensions.sortedByScannerIdRank
import dev.calbevik.core.util.normalization.Extensions.sortedBySeverity
import dev.cytaza.packageurl.PackageUrlBasic
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Utility class encapsulating the normalization logic.
 */
class NormalizationUtils(private val logger: KLogger = KotlinLogging.logger { }) {


    companion object {
        /**
         * Printed in descriptions in place of any missing value.
         */
        private const val NO_DATA_MARKER = "--"

        private val NORMALIZE_BY_LOCATION_SUPPORTED_TYPES = arrayOf(
            IssueType.CODE_VULNERABILITY,
            IssueType.CODE_QUALITY,
            IssueType.CODE_STYLE
        )

    }


    /**
     * Normalize a collection of issues by a common (CVE, CWE, etc.) ID.
     *
     * This function performs normalization on a collection of previously original (normally parsed) issues. Files containing
     * already normalized reports are not supported by it, and will cause an exception to be thrown. Their primary IDs
     * will be prefixed at the issue summary. For a full ID list, see further in the issue.identifier input.
     *
     * If the preferredScanners parameter is provided, it will prefer its IssueSeverity and CVSS value. Additionally,
     * the contributing scanner name will be highlighted in the issue description.
     *
     * @param issues The collection of original Issue(s) to normalize.
     * @param preferredScanners Decide which scanner to prefer for the CVSS values.
     *
     * @return A collection of `Issue` objects - first containing Issue(s) with normalized IDs, second containing Issue(s) without IDs.
     */
    fun normalizeByIdentifier(
        issues: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Pair<Collection<Issue>, Collection<Issue>> {
        // Throws IllegalArgumentException if any input already carries NORMALIZED, so output of
        // the normalize functions cannot be fed back in.
        require(!issues.any { it.flags.contains(IssueFlag.NORMALIZED) }) { "Reducing by ID requires the initial report. This report contained normalized issues." }

        // The key is the list of upper-cased primary IDs, so "cwe-79" and "CWE-79" group together.
        // The same IDs in a different order form a separate group.
        val issuesByPrimaryIds = issues.groupBy { issue -> issue.getPrimaryId().map { it.uppercase() } } // Identical IDs will result in the same match.

        // An empty key means the issue has no primary ID; these issues are returned unchanged as
        // the second element.
        val issuesWithoutIDs = issuesByPrimaryIds.filter { it.key.isEmpty() }.flatMap { it.value }

        val processedIssues = issuesByPrimaryIds
            .filter { it.key.isNotEmpty() }
            .map { (primaryIds, issueGroup) ->
                if (primaryIds.size > 1)
                    logger.warn { "There was an issue with multiple primary IDs: ${primaryIds.joinToString { "'$it'" }}" }

                // One-issue groups pass through unchanged, with no summary prefix and no
                // NORMALIZED flag.
                if (issueGroup.size > 1) {
                    val normalizedIssue = normalizeToOne(issueGroup, preferredScanners)
                    // Example: "CVE-1, CVE-2: 3 detection(s) by: 'a', 'b'".
                    normalizedIssue.copy(summary = "${primaryIds.joinToString()}: ${normalizeSummaryDefault(issueGroup)}")

                } else
                    issueGroup.first()
            }

        return Pair(processedIssues, issuesWithoutIDs)

    }

    /**
     * Normalizes a collection of issues by component.
     *
     * Issues whose components match (see isSameComponent) are normalized together.
     *
     * If the preferredScanners parameter is provided, it will prefer its IssueSeverity and CVSS value. Additionally,
     * the contributing scanner name will be highlighted in the issue description.
     *
     * @param issues The collection of `Issue` objects to be normalized.
     * @param preferredScanners Decide which scanner to prefer for the CVSS values.
     *
     * @return A collection of `Issue` objects - first containing Issue(s) with normalized components, second containing issues without component
     */
    fun normalizeByComponent(
        issues: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Pair<Collection<Issue>, Collection<Issue>> {
        val issueGroups = issues.groupBy { it.components.isNotEmpty() }

        require(issueGroups.values.sumOf { it.size } == issues.size) { "Failed to group issues based on component" }

        // When no issue has a component, nothing is merged and the whole input is returned as the
        // second element.
        val issuesWithComponent = issueGroups[true] ?: return Pair(emptyList(), issues)

        val issuesWithoutComponent = issueGroups[false] ?: emptyList()

        val normalizedComponents = normalizeComponents(issuesWithComponent)

        // Sanity checks
        if (normalizedComponents.isEmpty()) {
            logger.warn { "normalizeComponents(issuesWithComponent) returned null, function normalizeByComponent() did nothing" }
            return Pair(emptySet(), issues)
        }

        // An issue with several components matches several merged components, so it can appear in
        // more than one result entry.
        val processedIssues = normalizedComponents.map { component ->

            val similarComponentIssues = issuesWithComponent.filter { issue ->
                issue.components.any { isSameComponent(it, component) }
            }

            // A lone issue keeps its own summary and its full component set.
            if (similarComponentIssues.size > 1) {

                val normalizedIssue = normalizeToOne(similarComponentIssues, preferredScanners)

                normalizedIssue
                    .copy(
                        summary = "${component.purl ?: component.id}: ${normalizeSummaryDefault(similarComponentIssues)}",
                        components = setOf(component)
                    )
            } else similarComponentIssues.first()

        }

        return Pair(processedIssues, issuesWithoutComponent)
    }

    /**
     * Normalizes a collection of issues by a given taxonomy.
     *
     * The first ID of the given taxonomy found on an issue is used as its group name. If an issue has more than one ID of that taxonomy, the first one will be taken.
     *
     * If the preferredScanners parameter is provided, it will prefer its IssueSeverity and CVSS value. Additionally,
     * the contributing scanner name will be highlighted in the issue description.
     *
     * @param issues The collection of Issue to be normalized.
     * @param issueTaxonomy The issue taxonomy based on which the issues will be normalized.
     * @param preferredScanners Decide which scanner to prefer for the CVSS values.
     *
     * @return A collection of `Issue` objects - first containing Issue(s) with normalized IDs, second containing Issue(s) without IDs.
     */
    fun normalizeByIssueTaxonomy(
        issues: Collection<Issue>,
        issueTaxonomy: IssueTaxonomy,
        preferredScanners: Collection<String>? = null
    ): Pair<Collection<Issue>, Collection<Issue>> {
        // The group key is the first ID belonging to the given taxonomy, or null when there is
        // none.
        val issueGroups = issues.groupBy { issue ->
            val ids = IssueTaxonomy.fromIssueId(issue.identifiers).toList().filter { it.second == issueTaxonomy }
            if (ids.size > 1)
                logger.warn { "There were more than one scanner-assigned IDs on one of the issues: ${ids.joinToString { "'${it.first}'" }}. Only the first ('${ids.first().first}') will be used as primary." }

            ids.firstOrNull()?.first
        }

        // The null group is returned untouched as the second element.
        val processedIssues = issueGroups
            .filter { it.key != null }
            .map { (key, issueGroup) ->
                if (issueGroup.size > 1) {
                    val normalizedIssue = normalizeToOne(issueGroup, preferredScanners)
                    // The summary holds the key, then the summary of the issue ranked first after
                    // both sortings, then the detection count in brackets.
                    normalizedIssue
                        .copy(summary = "${key}: ${
                            issueGroup
                                .sortedBySeverity()
                                .sortedByScannerIdRank()
                                .first().summary
                        } (${normalizeSummaryDefault(issueGroup)})")
                } else issueGroup.first()
            }

        val issuesWithoutIDs = issueGroups[null] ?: emptyList()

        return Pair(processedIssues, issuesWithoutIDs)
    }

    /**
     * Normalizes a collection of issues by location.
     *
     * At the moment this function does not fully work well, due to the inconsistencies in issue.location
     * across each scanner. Only code issue types are processed; other issues are returned as unprocessed.
     *
     * If the preferredScanners parameter is provided, it will prefer its IssueSeverity and CVSS value. Additionally,
     * the contributing scanner name will be highlighted in the issue description.
     *
     * @param issues The collection of `Issue` objects to be normalized.
     * @param preferredScanners Decide which scanner to prefer for the CVSS values.
     *
     * @return A collection of `Issue` objects - first containing Issue(s) with normalized locations, second containing issues without locations or with unsupported type
     */
    fun normalizeByLocation(
        issues: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Pair<Collection<Issue>, Collection<Issue>> {

        // Only code issue types are merged by location; all others are returned unprocessed.
        val issueGroups = issues.groupBy { NORMALIZE_BY_LOCATION_SUPPORTED_TYPES.contains(it.type) }

        val supportedIssues = issueGroups[true]

        val issuesWithUnsupportedType = issueGroups[false]

        if (supportedIssues.isNullOrEmpty()) {
            logger.warn { "Normalize by location: nothing to process" }
            return Pair(emptyList(), issues)
        }

        if (!issuesWithUnsupportedType.isNullOrEmpty())
            logger.warn {
                "The normalize by location function is currently unstable due to the location field inconsistency across scan report parsers.\nIt doesn't support component issues (SCA, Container) or issues with unknown type. These issues will be returned as unprocessed.                "
            }

        val groupedIssues = supportedIssues.groupBy { it.locations.isNotEmpty() }

        require(groupedIssues.values.sumOf { it.size } == supportedIssues.size) {
            "Failed to group issues based on location"
        }

        // If no supported issue has a location, the whole input, unsupported types included, is
        // returned unprocessed.
        val issuesWithLocation = groupedIssues[true] ?: return Pair(emptyList(), issues)

        val issuesWithoutLocation = groupedIssues[false] ?: emptyList()

        val normalizedLocations = normalizeLocations(issuesWithLocation)

        // Matching uses exact location equality. An issue with several locations can land in
        // several result entries.
        val processedIssues = normalizedLocations.map { normalizedIssueLocation ->
            val locationIssues = issuesWithLocation.filter { issue -> issue.locations.any { it == normalizedIssueLocation } }
            if (locationIssues.size > 1) {
                run {
                    val normalizedIssue = normalizeToOne(locationIssues, preferredScanners)
                    normalizedIssue
                        .copy(
                            summary = "${normalizedIssueLocation.path}${if (normalizedIssueLocation.lineNumber != null) ":" + normalizedIssueLocation.lineNumber else ""}: ${normalizeSummaryDefault(locationIssues)}",
                            locations = setOf(normalizedIssueLocation)
                        )
                }
            } else locationIssues.first()
        }

        // The second element holds supported issues without a location, followed by the
        // unsupported types.
        return Pair(processedIssues, issuesWithoutLocation.plus(issuesWithUnsupportedType ?: emptyList()))
    }

    /**
     * Normalizes a collection of issues to a single issue by combining their properties.
     *
     * This function takes a non-normalized list of issues and creates normalized one from them -
     * the contributing scanner names and their severities are listed in the issue description.
     *
     * @throws IllegalArgumentException can only normalize issues of the same type (or all without type).
     *
     * @param preferredScanners enables scanner preference - issue.severity and issue.cvssInfo will get overwritten for this Scanners entries only
     *
     * @param issues The collection of Issue objects to be normalized.
     * @return The normalized Issue object that combines the properties of the input issues.
     */
    fun normalizeToOne(
        issues: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Issue {
        val issuesToNormalize = issues.preProcessed() // Normalization doesn't make sense if the issues are identical..

        require(issuesToNormalize.isNotEmpty()) { "Unexpected: pre-processing issues returned an empty collection" }

        // A single issue left after preprocessing is returned as it is. It gets no NORMALIZED
        // flag, and preferred scanner values are not applied to it.
        if (issuesToNormalize.size == 1)
            return issuesToNormalize.first()

        // Chosen from the preprocessed issues only.
        val preferredNameRecord = getPreferredIssueByScannerName(issuesToNormalize, preferredScanners)

        // Type and all later merges use the original issues, not the preprocessed ones, so the
        // detection count in the summary includes every input issue. Null types are ignored, and
        // two or more distinct non-null types throw.
        val normalizedTypes = normalizeType(issues)
        require(normalizedTypes.size <= 1) { "Cannot normalize issues of different type." }

        if (normalizedTypes.isNotEmpty())
            if (issues.any { it.type == null })
                logger.warn { "Some of normalized issues don't have type defined." }

        val normalizedIssueFlags: Set<IssueFlag> = normalizeFlags(issues)

        val normalizedSummary = normalizeSummaryDefault(issues)

        val normalizedIdentifiers = normalizeIdentifiers(issues)

        val (normalizedCvssInfo, normalizedSeverity, normalizedExtraFlags) = normalizeCvssInfoAndSeverity(
            issues = issues,
            preferred = preferredNameRecord,
        )

        val normalizedDescription = normalizeDescription(issues, preferredNameRecord, normalizedExtraFlags)

        val normalizedDetectedBy = normalizeDetectedBy(issues)

        val normalizedType = normalizedTypes.firstOrNull() // normalizedTypes was < 2 earlier

        val normalizedReferences = normalizeReferences(issues)

        val normalizedLocations = normalizeLocations(issues)

        val normalizedComponents = normalizeComponents(issues)

        val normalizedPaths = normalizePaths(issues)

        val normalizedTargets = normalizeTargets(issues)

        val normalizedProjects = normalizeProjects(issues)

        val normalizedIssue = Issue(
            summary = normalizedSummary,
            detectedBy = normalizedDetectedBy,
            description = normalizedDescription,
            type = normalizedType,
            severity = normalizedSeverity,
            cvssInfo = normalizedCvssInfo,
            targets = normalizedTargets,
            identifiers = normalizedIdentifiers,
            references = normalizedReferences,
            flags = normalizedIssueFlags + normalizedExtraFlags,
            locations = normalizedLocations,
            components = normalizedComponents,
            paths = normalizedPaths,
            projects = normalizedProjects
        ).let {
            // Applied last, so the preferred scanner's max severity and CVSS info win over the
            // computed ones. The CVSS info keeps the fallback and the borrowed vector.
            if (preferredNameRecord != null)
                it.copy(severity = preferredNameRecord.maxSeverity, cvssInfo = normalizedCvssInfo)
            else it
        }

        performBasicChecks(normalizedIssue)

        return normalizedIssue
    }

    // Only logs and never changes the issue. Nothing is checked when there is no CVSS score.
    fun performBasicChecks(issue: Issue) {
        issue.cvssInfo?.cvssScore?.let {
            val calculatedSeverity = IssueSeverity.fromCvssScore(it)
            if (calculatedSeverity != issue.severity)
                logger.warn {
                    val scannerFormattedIds = IssueTaxonomy.fromIssueId(issue.identifiers, true).keys.ifEmpty { issue.identifiers }.joinToString()
                    val scannerNamed = issue.detectedBy.joinToString { "'$it'" }
                    "Issue with ID (${scannerFormattedIds}) from scanner(s) $scannerNamed and CVSS score '${issue.cvssInfo?.cvssScore}' had severity adjusted to '${issue.severity?.name}' by the scanner"
                }
        }
    }

    /**
     * Returns the preferred scanner details based on the provided scanner names.
     *
     * @param issues The collection of issues to compare.
     * @param scannerNames The names of the preferred scanners.
     * @return The matching scanner names, CVSS info and severity of the first preferred scanner found in the issues, or null if none is found.
     */
    fun getPreferredIssueByScannerName(
        issues: Collection<Issue>,
        scannerNames: Collection<String>?
    ): PreferredInfo? {
        // Order matters here: the first name that matches at least one issue wins, and later names
        // are ignored. Matching is a case-insensitive substring test, so "code" matches a scanner
        // named "CodeScan".
        if (scannerNames != null) {
            scannerNames.forEach { scanner ->
                val preferredScannerIssues = issues.filter { issue -> issue.detectedBy.any { it.contains(scanner, ignoreCase = true) } }
                if (preferredScannerIssues.isNotEmpty()) {
                    // Only names containing the preference string are reported, not every scanner
                    // on those issues.
                    val preferredScannerNames = normalizeDetectedBy(preferredScannerIssues).filter { it.contains(scanner, ignoreCase = true) }
                    if (preferredScannerIssues.any { issue -> issue.detectedBy.size > 1 })
                        logger.warn { "Issues with preferred scanner container more than one scanner name meaning they were already normalized. This is an experimental scenario, please ensure checking the output and letting us know about any issues" }
                    if (normalizeType(preferredScannerIssues).size > 1)
                        logger.warn { "Preferred scanner issues had different types" }
                    // Severity and CVSS are the maxima among the preferred scanner's issues only.
                    return PreferredInfo(preferredScannerNames, normalizeCvssInfo(preferredScannerIssues), normalizeSeverity(preferredScannerIssues))
                }
            }
        }
        return null
    }

    /**
     * Determines whether two components refer to the same package.
     * The PURL (or the ID if there is no PURL) of each component is reduced to `name@version`
     * where it can be parsed, and the trailing parts of equal length are compared.
     *
     * @param component1 The first Component object.
     * @param component2 The second Component object.
     * @return `true` if the two components match, otherwise `false`.
     */
    fun isSameComponent(component1: Component, component2: Component): Boolean =
        isSameComponent(component1.purl ?: component1.id, component2.purl ?: component2.id)

    fun isSameComponent(componentId1: String, componentId2: String): Boolean {
        val processedComponentId1 = runCatching { PackageUrlBasic.parse(componentId1) }.getOrNull()?.let { it.name + "@" + it.version } ?: componentId1
        val processedComponentId2 = runCatching { PackageUrlBasic.parse(componentId2) }.getOrNull()?.let { it.name + "@" + it.version } ?: componentId2

        val shortest = minOf(processedComponentId1.length, processedComponentId2.length)

        return processedComponentId1.takeLast(shortest) == processedComponentId2.takeLast(shortest)
    }

    /**
     * Returns the best component ID from a list of identical component IDs.
     * Picks the shortest coordinates.
     *
     * @param identicalComponentIds The list of component strings that all pass isSameComponent() against each other.
     * @return The best component Id.
     */
    fun getBestComponentId(identicalComponentIds: Collection<String>): String {
        // Each ID is checked against the first one only, not pairwise. An empty collection passes
        // this check and fails below.
        require(identicalComponentIds.all { isSameComponent(it, identicalComponentIds.first()) }) {
            "getBestComponentId() can only be called with the list of strings that all pass isSameComponent() against each other"
        }

        val coordinatesList = identicalComponentIds.map { id ->
            runCatching { PackageUrlBasic.parse(id) }.getOrNull()?.coordinates ?: id
        }

        // On ties the first shortest value wins. This throw is reached only on empty input, and it
        // raises Error, which a catch for Exception does not catch.
        return coordinatesList.minByOrNull(String::length) ?: throw Error("Unexpected: all values are null")
    }

    /**
     * Removes duplicates from a collection of issues.
     *
     * Issues are grouped by their trimmed, case-insensitive summary. Each group with more than one issue is
     * normalized to one, keeping the summary and description of the issue ranked first by scanner ID rank.
     *
     * @param issues The collection of Issues to be pre-processed.
     * @param preferredScanners Decide which scanner to prefer for the CVSS values.
     * @return The pre-processed Collection of Issues, where duplicate entries have been merged.
     */
    fun processDuplicates(
        issues: Collection<Issue>,
        preferredScanners: Collection<String>? = null
    ): Collection<Issue> {

        val processedIssues = issues
            .groupBy {
                // Summaries that differ only in case or surrounding whitespace count as
                // duplicates, e.g. " SQL Injection" and "sql injection ".
                it.summary
                    .trim()
                    .uppercase()
            }
            .map { (_, similarIssues) ->

                val processedIssue = if (similarIssues.size > 1) {

                    // Throws if the duplicates have different types or different projects.
                    val norm = normalizeToOne(similarIssues, preferredScanners)

                    // The summary and description come from the top issue by scanner ID rank and
                    // replace the merged ones.
                    val reorderSummary = similarIssues
                        .sortedByScannerIdRank()
                        .first()
                        .summary

                    val reorderDescription = similarIssues
                        .sortedByScannerIdRank()
                        .first()
                        .description

                    // Flags are the plain union of the duplicates. NORMALIZED is not added, and a
                    // PREFERRED_OVERRIDE from normalizeToOne is not kept unless an input already
                    // had it. The merged issue can therefore still go into normalizeByIdentifier,
                    // which rejects NORMALIZED issues.
                    val reorderFlags = normalizeFlags(similarIssues, false)

                    norm.copy(summary = reorderSummary, description = reorderDescription, flags = reorderFlags)

                } else similarIssues.first()

                processedIssue
            }

        return processedIssues
    }

    private fun normalizeProjects(issues: Collection<Issue>): Set<BasicProjectInfo>? {
        val distinctProjects = issues.mapNotNull { it.projects }.distinct()
        // Issues without projects are ignored; two distinct non-null project sets throw.
        require(distinctProjects.size < 2) { "Reducing issues from different projects is currently not supported" }
        return distinctProjects.firstOrNull()
    }

    private fun normalizeComponents(issues: Collection<Issue>): Set<Component> =
        normalizeComponentsImpl(issues.map { it.components }.flatten())

    private fun normalizeComponentsImpl(components: Collection<Component>): Set<Component> {
        // Maps the chosen ID of each distinct component to the union of its fix versions.
        val normalizedComponents = mutableMapOf<String, Set<String>>()

        components.forEach { component ->
            val componentId = component.purl ?: component.id
            val existingComponent = normalizedComponents.filterKeys { isSameComponent(it, componentId) }

            // Suffix matching is not transitive, so a new ID can match two stored keys that never
            // matched each other, and that case throws. Example: stored "ab@1" and "cb@1" do not
            // match each other, but a new "b@1" matches both.
            require(existingComponent.size < 2) { "Failed component matching logic" }

            // The stored key is replaced when the new ID gives shorter coordinates.
            val bestComponentId = getBestComponentId(existingComponent.keys + componentId)
            val updatedValue = existingComponent.values.flatten() + component.fixVersions.orEmpty()

            if (existingComponent.isNotEmpty()) {
                // Remove existing entries for the same component
                existingComponent.keys.forEach { normalizedComponents.remove(it) }
            }

            normalizedComponents[bestComponentId] = updatedValue.toSet()
        }

        // The PURL is null when CommonUtils.normalizePurl throws, and an empty fix-version set
        // becomes null.
        return normalizedComponents.map { (componentId, fixVersions) ->
            Component(
                componentId,
                runCatching { CommonUtils.normalizePurl(componentId) }.getOrNull(),
                fixVersions.ifEmpty { null },
            )
        }.toSet()
    }

    private fun normalizeDetectedBy(issues: Collection<Issue>): Set<String> =
        issues.map { it.detectedBy }.flatten().toSet()

    // Sorting before toSet fixes the order, because the resulting set keeps insertion order.
    private fun normalizeIdentifiers(issues: Collection<Issue>): Set<String> =
        issues.map { it.identifiers }.flatten().sorted().toSet()

    private fun normalizeCvssInfo(issues: Collection<Issue>): CvssInfo? {

        // Highest score wins; on ties, the first in input order.
        val maxScore = issues
            .mapNotNull { it.cvssInfo }
            .maxByOrNull { it.cvssScore }

        if (maxScore == null) return null

        // If the top entry has no vector, one is taken from any issue with the same score. The
        // longest wins, and the first wins on ties. The score is kept even when no vector is
        // found.
        if (maxScore.cvssVector != null) return maxScore

        val maxVector = issues
            .filter {
                it.cvssInfo?.cvssScore == maxScore.cvssScore && it.cvssInfo?.cvssVector != null
            }
            .mapNotNull { it.cvssInfo?.cvssVector }
            .distinct()

        val newVector = maxVector.maxByOrNull { it.length }

        if (maxVector.size > 1)
            logger.warn {

                val scannerNames = normalizeDetectedBy(issues)
                val scannerFormattedIds = IssueTaxonomy.fromIssueId(normalizeIdentifiers(issues), true).keys.ifEmpty { normalizeIdentifiers(issues) }
                "Issue with ID (${scannerFormattedIds.joinToString()}) from scanner(s): ${scannerNames.joinToString { "'$it'" }} and CVSS score ${maxScore.cvssScore} had multiple CVSS vectors available. We picked '$newVector' out of: ${maxVector.joinToString { "'$it'" }}"
            }

        return CvssInfo(maxScore.cvssScore, newVector) // return partially null values if cvss vector does not exist
    }

    // Uses IssueSeverity's natural order. Null severities are skipped, and the result is null if
    // all are null.
    private fun normalizeSeverity(issues: Collection<Issue>): IssueSeverity? = issues.mapNotNull { it.severity }.maxOrNull()

    // Sorting by line and then by path, with stable sorts, yields path order with ascending lines
    // inside each path. Null line numbers sort first. Equal locations are removed by the set.
    private fun normalizeLocations(issues: Collection<Issue>): Set<IssueLocation> = issues.asSequence()
        .flatMap { it.locations }
        .sortedBy { it.lineNumber }
        .sortedBy { it.path }
        .toSet()

    private fun normalizePaths(issues: Collection<Issue>): Set<Collection<String>> =
        issues.flatMap { it.paths }.toSet()

    private fun normalizeSummaryDefault(issues: Collection<Issue>): String =
        "${issues.size} detection(s) by: ${normalizeDetectedBy(issues).joinToString { "'$it'" }}"

    private fun normalizeType(issuesToNormalize: Collection<Issue>): Set<IssueType> =
        issuesToNormalize.mapNotNull { it.type }.toSet()

    private fun normalizeFlags(issues: Collection<Issue>, addNormalizedFlag: Boolean = true): Set<IssueFlag> {
        val flags = issues.flatMap { it.flags }
        // NORMALIZED is the flag normalizeByIdentifier rejects.
        return if (addNormalizedFlag) (flags + IssueFlag.NORMALIZED).toSet() else flags.toSet()
    }

    private fun normalizeTargets(issues: Collection<Issue>): Set<ScanTarget> =
        issues.mapNotNull { it.targets }.flatten().toSet()

    private fun normalizeReferences(issues: Collection<Issue>): Set<String> =
        issues.map { it.references }.flatten().toSet()

    private fun normalizeCvssInfoAndSeverity(
        issues: Collection<Issue>,
        preferred: PreferredInfo?,
    ): Triple<CvssInfo?, IssueSeverity?, Collection<IssueFlag>> {
        val cvssInfo = normalizeCvssInfo(issues)

        var severity = normalizeSeverity(issues)

        // Deriving severity from the CVSS score only fills a gap; an existing severity is never
        // replaced here.
        if (severity == null && cvssInfo != null) {
            logger.warn { "Calculating severity from CVSS Score during normalization (was null)" }
            severity = IssueSeverity.fromCvssScore(cvssInfo.cvssScore)
        }

        if (preferred == null)
            return Triple(cvssInfo, severity, emptySet())

        // Handle CVSS vector availability.
        val preferredCvssInfo = preferred.maxCvssInfo?.let {
            // A preferred CVSS without a vector borrows the overall max vector only when the
            // scores are equal. Example: preferred 7.5 with no vector and overall max 7.5 with a
            // vector gives 7.5 with that vector. An overall max of 9.8 leaves the vector null. If
            // the preferred scanner has no CVSS at all, the computed one stays.
            if (it.cvssVector != null) it else {
                it.copy(
                    cvssVector = if (cvssInfo?.cvssScore == it.cvssScore)
                        cvssInfo?.cvssVector
                    else null
                )
            }
        } ?: cvssInfo

        // The preferred severity is used as it is, even when null.
        val preferredSeverity = preferred.maxSeverity

        // Check and log adjustments
        if (severity != preferred.maxSeverity) {
            logger.warn {
                "Due to scanner preference (${preferred.scannerNames.joinToString { "'$it'" }}), replacing calculated (max) severity score of $severity with ${preferred.maxSeverity}: ${
                    IssueTaxonomy.fromIssueId(normalizeIdentifiers(issues), true).keys.joinToString()
                }"
            }
        }

        if (cvssInfo != preferredCvssInfo) {
            logger.warn {
                "Due to scanner preference (${preferred.scannerNames.joinToString { "'$it'" }}), replacing calculated (max) CVSS score of ${cvssInfo?.cvssScore} with ${preferredCvssInfo?.cvssScore} (vector: ${if (cvssInfo?.cvssVector == preferredCvssInfo?.cvssVector) "unchanged" else "changed"}): ${
                    IssueTaxonomy.fromIssueId(normalizeIdentifiers(issues), true).keys.joinToString()
                }"
            }
        }

        // PREFERRED_OVERRIDE is set only when the preference actually changed the severity or the
        // CVSS.
        return Triple(preferredCvssInfo, preferredSeverity,
            if (cvssInfo != preferredCvssInfo || severity != preferred.maxSeverity)
                setOf(IssueFlag.PREFERRED_OVERRIDE)
            else emptySet()
        )
    }

    private fun normalizeDescription(
        issues: Collection<Issue>,
        preferred: PreferredInfo?,
        extraFlags: Collection<IssueFlag>
    ): String? {

        // -- Edge cases start
        if (issues.isEmpty()) throw IllegalArgumentException("Cannot normalize empty")

        // A single issue keeps its own description.
        if (issues.size < 2) return issues.first().description
        // -- Edge cases end

        // Common data
        val normalizedIdentifiers = normalizeIdentifiers(issues)
        // extraFlags is added so that PREFERRED_OVERRIDE appears in the flag list.
        val normalizedFlags = normalizeFlags(issues) + extraFlags
        val normalizedDetectedBy = normalizeDetectedBy(issues)


        // Center section
        val centerSection = issues
            .map { issue ->
                val detectedBy = issue.detectedBy
                    .joinToString {
                        "'$it'" + if (preferred?.scannerNames?.contains(it) == true) " (preferred)" else ""
                    }

                val severity = issue.severity?.name ?: NO_DATA_MARKER

                val cvssScore = issue.cvssInfo?.let {
                    val vector = it.cvssVector ?: NO_DATA_MARKER
                    "${it.cvssScore} (Vector: \"$vector\")"
                } ?: NO_DATA_MARKER
                // Missing values show NO_DATA_MARKER. Summaries are cut at 150 characters, with
                // "..." appended.
                val identifiers = issue.identifiers.sorted().joinToString().ifBlank { NO_DATA_MARKER }

                """
                    |Scanner        : $detectedBy
                    |Severity       : $severity
                    |CVSS Score     : $cvssScore
                    |Identifiers    : $identifiers
                    |Summary        : ${issue.summary.take(150)}${if (issue.summary.length > 150) "..." else ""}
                """
                    .trimMargin("|")
            }
            .distinct() // Filter out issues with identical data (sanity check)
            .joinToString("\n\n---------\n\n")

        val descriptions = issues
            .map { issue ->
                """
                    |${issue.detectedBy.joinToString()}:
                    |Summary: ${issue.summary}
                    |Description: ${issue.description}
                """
                    .trimMargin("|")
            }
            .distinct() // Filter out issues with identical descriptions (sanity check)
            .joinToString("\n\n---------\n\n")

        // Which block appears depends only on PREFERRED_OVERRIDE; without it, the unadjusted
        // maxima over all issues are shown.
        val maxOrPreferredInfo = if (extraFlags.contains(IssueFlag.PREFERRED_OVERRIDE))
            """
            Preferred severity: ${preferred?.maxSeverity ?: NO_DATA_MARKER} (${preferred?.scannerNames?.joinToString { "'$it'" } ?: NO_DATA_MARKER})
            Preferred CVSS Score: ${
                preferred?.maxCvssInfo?.let {
                    val vector = it.cvssVector ?: NO_DATA_MARKER
                    "${it.cvssScore} (Vector: \"$vector\")"
                } ?: NO_DATA_MARKER
            } (${preferred?.scannerNames?.joinToString { "'$it'" } ?: NO_DATA_MARKER})            
        """
                .trimIndent()
        else {
            """
            Max severity: ${normalizeSeverity(issues) ?: NO_DATA_MARKER}
            Max CVSS Score:: ${
                normalizeCvssInfo(issues)?.let {
                    val vector = it.cvssVector ?: NO_DATA_MARKER
                    "${it.cvssScore} (Vector: \"$vector\")"
                } ?: NO_DATA_MARKER
            }
        """
                .trimIndent()
        }


        return """
                    |Identifiers: ${normalizedIdentifiers.joinToString().ifBlank { NO_DATA_MARKER }}
                    |$maxOrPreferredInfo
                    |Detections by: ${normalizedDetectedBy.joinToString { "'$it'" + if (preferred?.scannerNames?.contains(it) == true) " (preferred)" else "" }} (scanner count: ${normalizedDetectedBy.size})
                    |
                    |=========
                    |
                    |Flags:
                    |${normalizedFlags.joinToString(separator = "\n") { "- ${it.name} (${it.description})" }.ifBlank { NO_DATA_MARKER }}
                    |
                    |=========
                    |
                    |$centerSection
                    |
                    |=========
                    |
                    |References:
                    |${normalizeReferences(issues).joinToString(separator = "\n") { "- $it" }.ifBlank { NO_DATA_MARKER }}
                    |
                    |=========
                    |
                    |Descriptions:
                    |
                    |$descriptions
               """
            .trimMargin("|")
    }

}
