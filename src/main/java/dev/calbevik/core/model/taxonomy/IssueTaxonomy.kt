package dev.calbevik.core.model.taxonomy

import dev.calbevik.core.model.generic.IssueType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The kinds of issue identifiers.
 *
 * [rank] orders the kinds: the lower, the more primary (a CVE is preferred over a GHSA id, which
 * is preferred over a CWE); UNKNOWN has no rank. [isScanner] marks ids assigned by a scanner's own
 * vendor database. [type] lists the issue types an id of this kind implies.
 */
enum class IssueTaxonomy(
    val rank: Int,
    val isScanner: Boolean,
    val type: Collection<IssueType>,
    pattern: String,
) {
    CVE(0, false, listOf(IssueType.COMPONENT_VULNERABILITY), """CVE-\d{4}-\d{4,}"""),
    GHSA(1, false, listOf(IssueType.COMPONENT_VULNERABILITY), """GHSA(-[23456789cfghjmpqrvwx]{4}){3}"""),
    OSV(2, false, listOf(IssueType.COMPONENT_VULNERABILITY), """(PYSEC|RUSTSEC|GO|GSD|OSV)-\d{4}-\d+"""),
    SNYK(3, true, listOf(IssueType.COMPONENT_VULNERABILITY), """SNYK-[A-Z0-9]+(-[A-Z0-9_.]+)*-\d+"""),
    XRAY(4, true, listOf(IssueType.COMPONENT_VULNERABILITY), """XRAY-\d+"""),
    CWE(5, false, listOf(IssueType.CODE_VULNERABILITY), """CWE-\d+"""),
    UNKNOWN(-1, false, emptyList(), """(?!)""");

    private val exact = Regex(pattern, RegexOption.IGNORE_CASE)
    private val within = Regex("""(?<![A-Za-z0-9_-])(?:$pattern)(?![A-Za-z0-9_-])""", RegexOption.IGNORE_CASE)

    companion object {
        private val known = entries.filter { it != UNKNOWN }

        /**
         * The kind of [id], or UNKNOWN.
         */
        fun fromIssueId(id: String): IssueTaxonomy = known.firstOrNull { it.exact.matches(id.trim()) } ?: UNKNOWN

        /**
         * Each id of [ids] with its kind, in the order given; with [knownOnly] without the UNKNOWN ones.
         */
        fun fromIssueId(ids: Collection<String>, knownOnly: Boolean = false): Map<String, IssueTaxonomy> =
            ids.associateWith { fromIssueId(it) }.filterValues { !knownOnly || it != UNKNOWN }

        /**
         * Every known id that occurs in [text], as written there.
         */
        fun extractKnownIds(text: String): Set<String> =
            known.flatMap { kind -> kind.within.findAll(text).map { it.value }.toList() }.toSet()

        fun extractKnownIds(texts: Collection<String>): Set<String> = texts.flatMap { extractKnownIds(it) }.toSet()

        /**
         * Every known id found in the strings of a SARIF property bag, at any depth.
         */
        fun processJsonObjectForIds(properties: JsonObject?): Set<String> = properties.processJsonObjectForIds()

        @JvmName("idsOf")
        fun JsonObject?.processJsonObjectForIds(): Set<String> = this?.values?.flatMap { it.ids() }?.toSet() ?: emptySet()

        private fun JsonElement.ids(): Collection<String> = when (this) {
            is JsonObject -> processJsonObjectForIds()
            is JsonArray -> flatMap { it.ids() }
            is JsonPrimitive -> if (isString) extractKnownIds(content) else emptySet()
        }
    }
}
