/*
 * Converts Docker Scout SARIF output into generic Issue objects. parseToOriginal decodes raw bytes
 * into a SarifLog. originalToGeneric casts that object back and collects issues from every run.
 * sarifToGeneric maps each result of a run, using the rule it references and that rule's Scout
 * property bag. The scanner names live in the companion, and the class delegates its Named members
 * to it.
 */
package dev.calbevik.core.parser.docker.scout

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.parser.sarif.Extensions
import dev.calbevik.core.parser.sarif.ParserSarifGeneric.getDescription
import dev.calbevik.core.parser.sarif.ParserSarifGeneric.getLocations
import dev.calbevik.core.parser.sarif.ParserSarifGeneric.getReferences
import dev.calbevik.core.parser.sarif.ParserSarifGeneric.getSummary
import dev.calbevik.core.parser.sarif.ParserSarifGeneric.sarifLevelToSeverity
import dev.calbevik.core.parser.scout.model.sarif.ScoutSarifPropertyBag
import dev.calbevik.core.util.CommonUtils.defaultJson
import dev.calbevik.core.util.CommonUtils.markdownToPlainText
import dev.calbevik.core.util.CommonUtils.normalizePurl

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Converts Docker Scout SARIF reports into generic issues.
 */
class ParserDockerScout(
    val logger: KLogger = KotlinLogging.logger("Parser for '${scannerNames.first()}'")
) : ReportParser, Named by Companion {

    override fun parseToOriginal(originalReport: ByteArray): Any =
        with(Extensions) { SarifLog.fromBytes(originalReport) }

    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> {
        // The cast throws if the argument did not come from parseToOriginal.
        val sarifLog = originalReport as SarifLog

        return sarifLog.runs.flatMap { sarifToGeneric(it, extraInfo) }
    }

    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> =
        run.results?.map {
            // The first rule with a matching id is used; with no match, every rule-derived field
            // falls back to null or empty.
            val rule = run.tool.driver.rules?.firstOrNull { rule -> rule.id == it.ruleId }
            // A caller-supplied extraInfo wins; otherwise it is rebuilt from the run's own
            // properties for each result.
            val extraInfoOrDefault = extraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)
            val propertyBag = rule?.properties?.let { defaultJson.decodeFromJsonElement<ScoutSarifPropertyBag?>(it) }
            // A non-numeric securitySeverity becomes null and falls through, so securitySeverity
            // "high" with cvssV3 "7.5" yields 7.5.
            val score =
                propertyBag?.securitySeverity?.toDoubleOrNull() ?: propertyBag?.cvssV3?.toDoubleOrNull()
            // Prefer the CVSS score; otherwise fall back to the textual CVSS v3 severity
            val severity = score?.let { IssueSeverity.fromCvssScore(it) }
                ?: propertyBag?.cvssv3Severity?.let { runCatching { IssueSeverity.valueOf(it) }.getOrNull() }

            // Any casing of "not fixed" means no fix; any other value, such as "1.2.3", becomes
            // {"1.2.3"} and later sets the FIXABLE flag.
            val fixedIn = propertyBag?.fixedVersion?.let {
                if (it.contentEquals("not fixed", ignoreCase = true)) null else setOf(it)
            }

            // Severity tries the score, then the textual severity, then the result level, then the
            // rule's default level. A purl that fails to normalise keeps its raw form with a null
            // normalised value, and targets is null rather than empty when no target is known.
            Issue(
                detectedBy = setOf(name),
                description = markdownToPlainText(
                    getDescription(it, rule) ?: getSummary(it, rule)
                ),
                summary = markdownToPlainText(getSummary(it, rule)),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = severity ?: sarifLevelToSeverity(it.level) ?: sarifLevelToSeverity(rule?.defaultConfiguration?.level),
                identifiers = setOfNotNull(rule?.id),
                cvssInfo = score?.let { CvssInfo(it, propertyBag?.cvssv3Vector) },
                references = getReferences(it, rule),
                flags = setOfNotNull(fixedIn?.let { IssueFlag.FIXABLE }),
                locations = getLocations(it, extraInfoOrDefault),
                components = propertyBag?.purls?.map { p ->
                    Component(
                        p,
                        runCatching { normalizePurl(p) }.getOrNull(),
                        fixedIn
                    )
                }?.toSet() ?: emptySet(),
                targets = setOfNotNull(extraInfoOrDefault?.target).takeIf { it.isNotEmpty() }
            )
        } ?: EMPTY_REPORT

    /**
     * Instances get name and allNames through the class's delegation to this object.
     */
    companion object : Named {
        /**
         * The first entry is the primary name, also used to label the default logger.
         */
        private val scannerNames = listOf("Docker Scout", "Scout")

        override val name: String
            get() = scannerNames.first()

        override val allNames: List<String>
            get() = scannerNames
    }
}
