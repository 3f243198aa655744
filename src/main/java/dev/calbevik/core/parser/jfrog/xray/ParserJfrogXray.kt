/*
 * Converts JFrog Xray scan output into generic Issue records, from either Xray's JSON result list
 * or a SARIF run. parseToOriginal decodes raw bytes into a list of results. originalToGeneric
 * checks that list and sends each result through xrayResultToGeneric, which builds one Issue per
 * vulnerability with the private helpers for severity, CVSS, description, components, paths and
 * flags. sarifToGeneric instead pairs each SARIF result with its rule, taking the component and
 * version from the rule's short description and the locations and fix versions from a markdown
 * table in the rule's help. Both paths turn component keys into package URLs through
 * componentToPurlString.
 */
package dev.calbevik.core.parser.jfrog.xray

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.parser.jfrog.xray.model.Cve
import dev.calbevik.core.parser.jfrog.xray.model.JfrogXrayJsonResult
import dev.calbevik.core.parser.jfrog.xray.model.Severity
import dev.calbevik.core.parser.jfrog.xray.model.Vulnerability
import dev.calbevik.core.parser.jfrog.xray.model.sarif.JfrogXraySarifPropertyBag
import dev.calbevik.core.parser.jfrog.xray.model.serialization.JfrogXrayJsonResultListSerializer
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.getPlainText
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.guesswork.GuessworkCommon
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * name and allNames are delegated to the companion, so every instance reports the first scanner
 * name, and the default logger is labelled with it.
 */
class ParserJfrogXray(val logger: KLogger = KotlinLogging.logger("Parser for '${name}'")) : ReportParser, Named by Companion {

    companion object : Named {

        override val name: String
            get() = scannerNames.first()

        override val allNames: List<String>
            get() = scannerNames

        /**
         * Order matters: name returns the first entry, and that value goes into each Issue's
         * detectedBy.
         */
        val scannerNames = listOf(
            "JFrog Xray",
            "JFrog Xray SCA",
            "JFrog Xray Scanner",
        )

        fun componentToPurlString(componentKey: String): String {

            val split = componentKey.split(':')
            // A key with fewer than three parts has no name between type and version. Every caller
            // wraps this call in runCatching, so the throw becomes a null purl.
            if (split.size <= 2) throw IllegalArgumentException("Xray returned short component_id: $componentKey")

            val type = split.first()
            val version = split.last()
            val nameWithNameSpace = split
                // strip type and version
                .drop(1).dropLast(1)
                // filter out namespaces that are only numbers
                .filterNot { it.all { it.isDigit() } }
                .joinToString("/")
                // strip slash at the start
                .trimStart('/')

            return "pkg:${type}/${nameWithNameSpace}@${version}"
        }

    }

    val guessworkCommon = GuessworkCommon(logger)

    override fun parseToOriginal(originalReport: ByteArray): Any {
        // The result is the list that originalToGeneric expects, so the two calls are meant to be
        // chained.
        return CommonUtils.defaultJson.decodeFromString(JfrogXrayJsonResultListSerializer, originalReport.decodeToString())
    }

    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> {
        // Every element must be a JfrogXrayJsonResult. An empty collection passes the all() check
        // and yields an empty list of issues.
        if (originalReport is Collection<*> && originalReport.all { el -> el is JfrogXrayJsonResult }) {
            return originalReport.flatMap { xrayResultToGeneric(it as JfrogXrayJsonResult, extraInfo) }
        } else {
            throw IllegalArgumentException("Supplied report is not recognized")
        }
    }

    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {

        // A run without a results list yields EMPTY_REPORT and no issues.
        val results = run.results ?: return EMPTY_REPORT

        return results.map { sarifResult ->

            val runExtraInfo = extraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)

            // The first rule whose id matches the result's ruleId is used. With no rules or no
            // match, every value derived from the rule falls back to null.
            val sarifRule = run.tool.driver.rules?.firstOrNull { it.id == sarifResult.ruleId }

            val bag = sarifRule?.properties?.let { CommonUtils.defaultJson.decodeFromJsonElement<JfrogXraySarifPropertyBag?>(it) }

            // securitySeverity is parsed as a number, so a missing or non-numeric value leaves
            // both the CVSS info and the severity null.
            val cvssScore = bag?.securitySeverity?.toDoubleOrNull()
            val severity = cvssScore?.let { IssueSeverity.fromCvssScore(it) }

            val identifiers = IssueTaxonomy.extractKnownIds(listOfNotNull(
                sarifResult.ruleId,
                sarifResult.message.text,
                sarifRule?.id,
                sarifRule?.shortDescription?.getPlainText()
            ))

            // This only logs; the result is still converted.
            if (identifiers.isEmpty()) logger.error(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Unexpected: could not find any identifiers in Xray SARIF report." }


            // the short description holds the component as its second word and the version as its third
            val description = sarifRule?.shortDescription?.text
            // The description must have exactly three space-separated words, otherwise the throw
            // aborts the whole run's conversion. For example, "x lodash 4.17.21" gives
            // "lodash:4.17.21". A null description gives no component.
            val componentId = description?.let {
                val descriptionSplit = it.split(" ")
                if (descriptionSplit.size != 3) throw IllegalArgumentException("Unexpected xray sarifRule.shortDescription")
                val component = descriptionSplit[1]
                val version = descriptionSplit[2]
                "$component:$version"
            }

            // Sets collect values across all table rows, so a location or fix version repeated on
            // several rows is kept once.
            val fixVersions = mutableSetOf<String>()
            val locations = mutableSetOf<IssueLocation>()

            // markdown table rows: the second non-blank cell is the location, the third the fix versions
            sarifRule?.help?.markdown?.let {
                // The first two lines are the header and the separator row. Blank lines are
                // skipped, and every other later row needs at least three non-blank cells. For
                // example, "| x | `pom.xml` | [1.2.3], [1.3.0] |" gives the location pom.xml and
                // the fix versions 1.2.3 and 1.3.0.
                it
                    .split("\n")
                    // skip headers
                    .drop(2)
                    .filterNot { row -> row.isBlank() }
                    .forEach { row ->
                        val cells = row
                            .split("|")
                            .filterNot { it.isBlank() }
                            .map { it.trim() }
                        val location = cells[1]
                        val versions = cells[2]
                        val parsedLocation = location.trim('`', ' ')
                        // Any entry containing "No fix available" is dropped. A row with only that
                        // entry adds its location but no fix version.
                        val parsedFixVersions = versions.split(",")
                            .map { fixVersion -> fixVersion.trim(' ', '[', ']') }
                            .filterNot { fixVersion -> fixVersion.contains("No fix available", ignoreCase = true) }

                        // The path is passed through guesswork with the run's extra info before it
                        // becomes a location.
                        locations.add(IssueLocation(guessworkCommon.attemptRelativePath(parsedLocation, runExtraInfo)))
                        fixVersions.addAll(parsedFixVersions)
                    }
            }

            // The FIXABLE flag below depends only on fixVersions, so it is still set here even
            // though no component is built to carry the versions.
            if (componentId == null && fixVersions.isNotEmpty()) logger.warn(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Component Id is null, but there are fix versions present." }


            Issue(
                summary = sarifRule?.help?.text ?: identifiers.first(),
                detectedBy = setOf(name),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = severity,
                references = ParserSarifGeneric.getReferences(sarifResult, sarifRule),
                cvssInfo = cvssScore?.let { CvssInfo(it) },
                identifiers = identifiers,
                components = componentId?.let {
                    setOf(
                        Component(
                            id = componentId,
                            purl = runCatching { CommonUtils.normalizePurl(componentToPurlString("generic:${componentId}")) }.getOrNull(),
                            fixVersions = fixVersions.takeIf { it.isNotEmpty() },
                        )
                    )
                } ?: setOf(),
                flags = setOfNotNull(
                    IssueFlag.FIXABLE.takeIf { fixVersions.isNotEmpty() }
                ),
                locations = locations,
                targets = setOfNotNull(runExtraInfo?.target).takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * A result with no vulnerabilities list yields EMPTY_REPORT. extraInfo is used only for the
     * target.
     */
    fun xrayResultToGeneric(xrayJsonResult: JfrogXrayJsonResult, extraInfo: RunExtraInfo? = null): Collection<Issue> {
        val vulnerabilities = xrayJsonResult.vulnerabilities ?: return EMPTY_REPORT

        return vulnerabilities.map { vulnerability ->

            val severity = xraySeverityToGeneric(vulnerability.severity)

            Issue(
                summary = vulnerability.summary,
                detectedBy = setOf(name),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = severity,
                description = xrayDescription(vulnerability),
                references = vulnerability.references?.toSet() ?: setOf(),
                /**
                 * first choice cvss3 score
                 * if not exist fallback to cvss2 score
                 * if both null return null
                 */
                cvssInfo = xrayCvssInfo(vulnerability.cves),
                identifiers = setOf(vulnerability.issueId) + xrayCvesToGeneric(vulnerability.cves),
                components = xrayComponents(vulnerability),
                flags = setOfNotNull(
                    IssueFlag.FIXABLE.takeIf { xrayIsUpgradable(vulnerability) },
                    IssueFlag.DISPUTED.takeIf { xrayIsDisputed(vulnerability) },
                ),
                targets = setOfNotNull(extraInfo?.target).takeIf { it.isNotEmpty() },
                paths = xrayPaths(vulnerability),
            )
        }
    }

    /**
     * first choice cvss3 score
     * if not exist fallback to cvss2 score
     * if both null return null
     */
    private fun xrayCvssInfo(cves: List<Cve>?): CvssInfo? {
        if (cves == null) return null

        // Each CVE contributes its v3 score, or else its v2 score, paired with its v3 vector, or
        // else its v2 vector. The highest score wins, and missing scores rank as 0.0. For example,
        // with v3 7.5 on one CVE and v2 9.8 on another, 9.8 is chosen. An empty list, or a winner
        // without a score, gives null.
        return cves.map { cve ->
            (cve.cvssV3Score ?: cve.cvssV2Score) to (cve.cvssV3Vector ?: cve.cvssV2Vector)
        }
            .maxByOrNull { it.first ?: 0.0 }
            ?.let { maxScoreCvssInfo ->
                maxScoreCvssInfo.first?.let {
                    CvssInfo(it, maxScoreCvssInfo.second)
                }
            }
    }

    private fun xrayIsDisputed(xrayVulnerability: Vulnerability): Boolean {
        // Only a prefix of the summary is checked, ignoring case, in both the spaced and unspaced
        // form.
        return xrayVulnerability.summary.startsWith("** DISPUTED **", ignoreCase = true) || xrayVulnerability.summary.startsWith("**DISPUTED**", ignoreCase = true)
    }

    private fun xrayPaths(xrayVulnerability: Vulnerability): Set<Collection<String>> {
        // Each impact path of each component is one collection. Identical paths collapse into
        // one set entry.
        return xrayVulnerability.components.flatMap { (_, xrayComponent) ->
            xrayComponent.impactPaths.map { it.map { it.componentId } }
        }.toSet()
    }

    private fun xrayComponents(xrayVulnerability: Vulnerability): Set<Component> {
        // The map key is the component id and is expected to already carry its type, unlike the
        // SARIF path. Brackets are trimmed, so "[1.2.3]" becomes "1.2.3". An empty fix list
        // becomes null.
        return xrayVulnerability.components.map { (key, component) ->
            Component(
                id = key,
                purl = runCatching { CommonUtils.normalizePurl(componentToPurlString(key)) }.getOrNull(),
                fixVersions = component.fixedVersions
                    ?.map {
                        it.trim('[', ']')
                    }
                    ?.toSet()
                    ?.takeIf { it.isNotEmpty() }
            )
        }.toSet()
    }

    private fun xrayIsUpgradable(xrayVulnerability: Vulnerability): Boolean {
        // True when any component lists at least one fixed version; this sets the FIXABLE flag.
        return xrayVulnerability.components.any { (_, component) ->
            component.fixedVersions?.isNotEmpty() == true
        }
    }

    /**
     * Builds the text in a fixed order: the short description (or the summary), then the full
     * description, remediation, research reasons, research severity, components and references.
     * Each section is added only when its data is present.
     */
    private fun xrayDescription(xrayVulnerability: Vulnerability): String {

        val extendedInformation = xrayVulnerability.extendedInformation
        var description: String = extendedInformation?.shortDescription ?: xrayVulnerability.summary

        val references = xrayVulnerability.references

        extendedInformation?.fullDescription?.let { description += "\n\nFull description:\n${it}" }
        extendedInformation?.remediation?.let { description += "\n\nRemediation:\n${it}" }

        extendedInformation?.jfrogResearchSeverityReasons?.let { sevRes ->
            if (sevRes.isEmpty()) return@let

            description += "\n\nJFrog Research:"
            sevRes.forEach { reason ->
                description += "\n- ${reason.isPositive == true}: ${reason.name}"
                if (reason.description != null) description += "\n\n    ${reason.description}\n"
            }
        }

        extendedInformation?.jfrogResearchSeverity?.let { sev -> description += "\n\nJFrog Research Severity: $sev" }

        if (xrayVulnerability.components.isNotEmpty()) {
            description += "\n\nComponents:"
            for ((key, component) in xrayVulnerability.components) {
                // Fixed versions are printed as stored, without the bracket trimming that
                // xrayComponents applies.
                description += "\n- $key - ${component.fixedVersions?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "fix versions: $it" } ?: "no fix versions"}"
            }
        }

        // Null or empty references leave out the section.
        if (references?.isEmpty() == false) {
            description += "\n\nReferences:\n" + references.joinToString("\n") { "- $it" }
        }
        return description
    }

    private fun xrayCvesToGeneric(xrayCves: List<Cve>?): Set<String> {
        // Entries without a CVE id are skipped. The caller adds the vulnerability's issueId to
        // this set.
        return xrayCves?.mapNotNull { it.cve }?.toSet() ?: setOf()
    }

    private fun xraySeverityToGeneric(xraySeverity: Severity): IssueSeverity {
        // The when has no else branch, so adding a Severity constant forces a mapping here at
        // compile time.
        return when (xraySeverity) {
            Severity.CRITICAL -> IssueSeverity.CRITICAL
            Severity.HIGH -> IssueSeverity.HIGH
            Severity.MEDIUM -> IssueSeverity.MEDIUM
            Severity.LOW -> IssueSeverity.LOW
            // Unknown severity is reported as LOW.
            Severity.UNKNOWN -> IssueSeverity.LOW
        }
    }

}
