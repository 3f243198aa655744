/*
 * Turns Snyk scan output into generic Issue objects, from either Snyk's own JSON or a SARIF run.
 * Raw bytes go through parseToOriginal, which yields a list of SnykJsonResult or a SnykError, and
 * then through originalToGeneric, which flattens each result's vulnerabilities into issues. SARIF
 * runs go through sarifToGeneric, which reads component ids out of each rule's full description
 * and builds package URLs from them. The detectSnykTool overloads label each issue as Snyk
 * Container or Snyk Open Source.
 */
package dev.calbevik.core.parser.snyk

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
import dev.calbevik.core.model.sarif.ToolComponent
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.parser.snyk.Utils.toPurlString
import dev.calbevik.core.parser.snyk.model.Severity
import dev.calbevik.core.parser.snyk.model.SnykError
import dev.calbevik.core.parser.snyk.model.SnykJsonResult
import dev.calbevik.core.parser.snyk.model.Vulnerability
import dev.calbevik.core.parser.snyk.model.sarif.SnykSarifPropertyBag
import dev.calbevik.core.parser.snyk.model.serialization.SnykJsonResultListSerializer
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.logging.SarifLogger.Marker

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable

/**
 * Name lookups are delegated to the companion, so an instance and the companion report the same
 * names, and the default logger is named after the first entry.
 */
class ParserSnyk(
  val logger: KLogger = KotlinLogging.logger(
    "Parser for '${scannerNames.first()}'"
  )
) : ReportParser, Named by Companion {

  companion object : Named {
    /**
     * The first entry is the canonical name returned by name; all three entries are exposed as
     * aliases through allNames.
     */
    val scannerNames = listOf("Snyk", SNYK_OPEN_SOURCE_NAME, SNYK_CONTAINER_NAME)
    override val name get() = scannerNames.first()
    override val allNames get() = scannerNames

    private const val SNYK_CONTAINER_NAME = "Snyk Container"
    private const val SNYK_OPEN_SOURCE_NAME = "Snyk Open Source"
  }

  /**
   * Tries the result-list format first and falls back to the error format, so a Snyk error payload
   * still counts as a recognised report and is returned as a SnykError.
   */
  override fun parseToOriginal(originalReport: ByteArray): Any {
    val reportString = originalReport.decodeToString()

    // Try to parse as Snyk JSON, then try to parse as a Snyk error

    return try {
      CommonUtils.defaultJson.decodeFromString(
        SnykJsonResultListSerializer,
        reportString
      )
    } catch (ex: SerializationException) {
      logger.debug(marker = Marker.EXECUTION) { "Didn't recognize Snyk report, checking if that's an error" }
      try {
        CommonUtils.defaultJson.decodeFromString(
          deserializer = SnykError.serializer(),
          reportString
        ).also {
          logger.error(marker = Marker.EXECUTION) { "Snyk error: ${it.error}" }
        }
      } catch (e: SerializationException) {
        // The cause is the first failure, from the result-list attempt, not the error-format
        // attempt.
        throw IllegalArgumentException("Report not recognized", ex)
      }
    }
  }

  override fun originalToGeneric(
    originalReport: Any,
    extraInfo: RunExtraInfo?
  ): Collection<Issue> = when {
    // A Snyk error holds no findings, so it yields an empty report instead of failing.
    originalReport is SnykError
    -> {
      logger.warn(marker = Marker.EXECUTION) { "Processing Snyk Error into Generic. Returning 0 vulnerabilities" }
      EMPTY_REPORT
    }

    // An empty collection passes the all check and yields no issues; a collection with any other
    // element type falls through to the exception.
    originalReport is Collection<*> && originalReport.all { it is SnykJsonResult }
    -> originalReport.flatMap { snykJsonResultToGeneric(it as SnykJsonResult, extraInfo) }

    else
    -> throw IllegalArgumentException("Report not recognized")
  }

  override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {
    val results = run.results ?: return EMPTY_REPORT

    // Each SARIF result is matched to the first driver rule with the same id; if no rule matches,
    // the description and components stay empty and the summary falls back to the ruleId.
    return results.map { sarifResult ->
      val sarifRule = run.tool.driver.rules?.firstOrNull { it.id == sarifResult.ruleId }
      val propertyBag = sarifRule?.properties?.let {
        // The nullable serializer lets a JSON null properties value decode to a null bag instead
        // of throwing.
        CommonUtils.defaultJson.decodeFromJsonElement(SnykSarifPropertyBag.serializer().nullable, it)
      }

      val ruleFullDescription = sarifRule?.fullDescription?.text
      val ruleHelpMarkdownPlain = sarifRule?.help?.markdown?.let { CommonUtils.markdownToPlainText(it) }

      val references = ParserSarifGeneric.getReferences(sarifResult, sarifRule).toMutableSet()
      // ruleId may be null here; nulls are dropped by filterNotNull when the Issue is built.
      val identifiers = mutableSetOf(sarifResult.ruleId)
      val components = mutableSetOf<Component>()

      if (ruleFullDescription != null) {
        parseFullDescription(ruleFullDescription).let { (id, ids) ->
          ids?.let { identifiers += it }
          // Each tag is tested as a purl type; if several match, the last one wins, and if there
          // are no tags or no match the type is "generic".
          val detectedType = propertyBag?.tags?.mapNotNull { CommonUtils.detectPurlType(it) }?.let {
            if (it.size > 1) {
              logger.warn(marker = Marker.EXECUTION) { "Detected more than 1 possible purl type: '${it.joinToString(", ")}', returning '${it.last()}'" }
            }
            it.lastOrNull()
          } ?: "generic"
          val purl = "pkg:$detectedType/${id.replace(':', '/')}"
          // If normalization throws, the component keeps its raw id and gets a null normalized
          // purl.
          val normalizedPurl = runCatching { CommonUtils.normalizePurl(purl) }.getOrNull()
          components += Component(id, normalizedPurl)
        }
      }

      // Adding link to Snyk vulnerability DB
      sarifResult.ruleId?.let {
        // The prefix check ignores case; only such rule ids get a vulnerability-database link.
        if (it.startsWith("SNYK-", true)) {
          references += "https://security.snyk.io/vuln/$it"
        }
      }

      // Checking rule for CVEs and other IDs
      sarifRule?.properties?.let {
        // Rule properties are also scanned for known identifier formats, on top of the ids taken
        // from the description.
        identifiers += IssueTaxonomy.processJsonObjectForIds(it)
      }


      // The summary uses the rule's full description first, then its short description, then the
      // ruleId; severity comes only from the SARIF level.
      Issue(
        detectedBy = setOf(detectSnykTool(run.tool.driver)),
        summary = ruleFullDescription
          ?: sarifRule?.shortDescription?.text
          ?: sarifResult.ruleId
          ?: TODO("Failed to get Snyk SARIF Summary"),
        description = ruleHelpMarkdownPlain,
        type = IssueType.COMPONENT_VULNERABILITY,
        severity = ParserSarifGeneric.sarifLevelToSeverity(sarifResult.level),
        identifiers = identifiers.filterNotNull().toSet(),
        references = references,
        locations = ParserSarifGeneric.getLocations(sarifResult, extraInfo),
        components = components
      )
    }
  }

  /**
   * Builds one issue per vulnerability, with a summary of the form "<purl> - <title>" and a
   * plain-text description converted from Markdown.
   */
  fun snykVulnerabilityToGeneric(
    snykVulnerability: Vulnerability,
    extraInfo: RunExtraInfo? = null,
    path: String? = null
  ): Issue {
    val cvssScore = snykVulnerability.cvssScore
    val fixedIn = snykVulnerability.fixedIn?.toSet()
    val purl = snykVulnerability.toPurlString()
    // A purl that fails normalization gives a null normalized value; the raw purl is still used.
    val normalizedPurl = runCatching { CommonUtils.normalizePurl(purl) }.getOrNull()

    // The tool heuristic runs only when extraInfo has no scanner. FIXABLE is set only when
    // isUpgradable is exactly true, targets is null rather than empty when there is no target, and
    // an empty fixedIn list becomes null.
    return Issue(
      detectedBy = setOf(extraInfo?.scanner ?: detectSnykTool(snykVulnerability)),
      summary = "${purl} - ${snykVulnerability.title}",
      description = CommonUtils.markdownToPlainText(snykVulnerability.description),
      type = IssueType.COMPONENT_VULNERABILITY,
      severity = snykSeverityToGeneric(snykVulnerability.severity),
      cvssInfo = cvssScore?.let { CvssInfo(cvssScore = it, cvssVector = snykVulnerability.cvssV3) },
      identifiers = setOf(snykVulnerability.id) + snykVulnerability.identifiers.values.flatten(),
      references = setOf("https://security.snyk.io/vuln/${snykVulnerability.id}") +
        snykVulnerability.references.map { it.url },
      flags = setOfNotNull(
        IssueFlag.FIXABLE.takeIf { snykVulnerability.isUpgradable == true },
        IssueFlag.DISPUTED.takeIf { snykVulnerability.isDisputed }
      ),
      targets = setOfNotNull(extraInfo?.target).takeIf { it.isNotEmpty() },
      components = setOf(
        Component(
          purl,
          normalizedPurl,
          fixedIn?.takeIf { it.isNotEmpty() }
        )
      ),
      paths = setOfNotNull(snykVulnerability.from)
    )
  }

  /**
   * The result is the top-level vulnerabilities followed by each application's vulnerabilities, in
   * that order, all sharing one RunExtraInfo.
   */
  internal fun snykJsonResultToGeneric(
    snykJsonResult: SnykJsonResult,
    extraInfo: RunExtraInfo? = null
  ): Collection<Issue> {
    val scanner = extraInfo?.scanner ?: detectSnykTool(snykJsonResult)

    // A project name starting with "docker-image|", in any case, marks the target as a container
    // image; any other name marks it as a directory.
    val target = ScanTarget(
      target = snykJsonResult.path,
      type = if (snykJsonResult.projectName.startsWith("docker-image|", true)) {
        TargetType.CONTAINER_IMAGE
      } else {
        TargetType.DIRECTORY
      }
    )

    // When extraInfo is supplied, its own target is kept and only the scanner is replaced, so the
    // target built above is used only when extraInfo is null. The scanner is never null here, so
    // snykVulnerabilityToGeneric never falls back to its per-vulnerability heuristic on this path.
    val extraInfoUpdated = extraInfo?.copy(
      scanner = scanner
    ) ?: RunExtraInfo(target = target, scanner = scanner)

    val snykContainerIssues =
      snykJsonResult.vulnerabilities.map {
        snykVulnerabilityToGeneric(
          snykVulnerability = it,
          extraInfo = extraInfoUpdated,
          path = snykJsonResult.path
        )
      }

    // A null applications list contributes no issues.
    val snykOpenSourceIssues =
      snykJsonResult.applications?.flatMap { snykApp ->
        snykApp.vulnerabilities.map {
          snykVulnerabilityToGeneric(
            snykVulnerability = it,
            extraInfo = extraInfoUpdated,
            path = snykApp.path
          )
        }
      }.orEmpty()

    return snykContainerIssues + snykOpenSourceIssues
  }

  /**
   * The when has no else branch, so it must list every Severity value.
   */
  fun snykSeverityToGeneric(snykSeverity: Severity) = when (snykSeverity) {
    Severity.CRITICAL -> IssueSeverity.CRITICAL
    Severity.HIGH -> IssueSeverity.HIGH
    Severity.MEDIUM -> IssueSeverity.MEDIUM
    Severity.LOW -> IssueSeverity.LOW
  }

  /**
   * Logs a warning on every call, because the per-vulnerability guess is meant only as a fallback.
   */
  fun detectSnykTool(snykVulnerability: Vulnerability): String {
    logger.warn(marker = Marker.EXECUTION) {
      "Unexpected call to `detectSnykTool(snykVulnerability: Vulnerability)`" +
        " - please create a support ticket and add the report sample for us to add a new feature"
    }

    // Branches are checked in order: a language of "linux", an OS-style package manager prefix
    // (case-insensitive), or exactly "upstream" means container; anything else means open source.
    return when {
      snykVulnerability.language == "linux" -> SNYK_CONTAINER_NAME
      snykVulnerability.packageManager.startsWith("debian", true) -> SNYK_CONTAINER_NAME
      snykVulnerability.packageManager.startsWith("ubuntu", true) -> SNYK_CONTAINER_NAME
      snykVulnerability.packageManager.startsWith("alpine", true) -> SNYK_CONTAINER_NAME
      snykVulnerability.packageManager.startsWith("rhel", true) -> SNYK_CONTAINER_NAME
      snykVulnerability.packageManager.contentEquals("upstream", true) -> SNYK_CONTAINER_NAME
      else -> SNYK_OPEN_SOURCE_NAME
    }
  }

  /**
   * A docker section or an applications list means container, even when the project name lacks the
   * docker-image prefix.
   */
  fun detectSnykTool(snykJsonResult: SnykJsonResult) = when {
    snykJsonResult.docker != null -> SNYK_CONTAINER_NAME
    snykJsonResult.applications != null -> SNYK_CONTAINER_NAME
    snykJsonResult.projectName.startsWith("docker-image|", true)
    -> SNYK_CONTAINER_NAME
    else -> SNYK_OPEN_SOURCE_NAME
  }

  /**
   * Matching ignores case but returns the canonical spelling; an unknown driver name is passed
   * through unchanged after a warning.
   */
  fun detectSnykTool(toolComponent: ToolComponent) = when (toolComponent.name.uppercase()) {
    SNYK_CONTAINER_NAME.uppercase() -> SNYK_CONTAINER_NAME
    SNYK_OPEN_SOURCE_NAME.uppercase() -> SNYK_OPEN_SOURCE_NAME
    else -> {
      logger.warn(marker = Marker.EXECUTION) {
        "Unexpected '$name' SARIF name: '${toolComponent.name}'. Will use it instead of '$name'"
      }
      toolComponent.name
    }
  }

  /**
   * Expects at most two space-separated parts: an optional parenthesised, comma-separated id list,
   * then a component id.
   */
  fun parseFullDescription(fullDescription: String): Pair<String, Set<String>?> {
    val spaceSplit = fullDescription.split(" ")
    // Splitting on single spaces means a double space also counts as an extra part and throws.
    if (spaceSplit.size > 2) {
      throw IllegalArgumentException("Unexpected `fullDescription`: '$fullDescription' (more than 2 parts split by space)")
    }
    // For "(A-1,A-2) org:lib" this yields "A-1,A-2"; for a single part such as "org:lib" there is
    // no id list.
    val cveString = if (spaceSplit.size > 1) spaceSplit.first().trim('(', ')') else null // (CVE-2023-42282)
    val component = spaceSplit.last()

    // A null id list stays null rather than becoming an empty set, and duplicate ids collapse in
    // the set.
    val ids = cveString?.split(",")?.toSet()
    return component to ids
  }
}
