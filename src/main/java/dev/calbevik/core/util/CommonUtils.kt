/*
 * Groups helpers for handling scan results: Jaro-Winkler fuzzy matching of names and package-URL
 * types, purl normalization, issue-type detection from identifiers, container image reference
 * parsing and validation, SARIF run status checks, and Markdown-to-plain-text conversion.
 * isContainerImageString parses a reference without normalization, then passes its repository to
 * isValidImageRepository, which uses isValidDomainName for a leading registry segment.
 * parseContainerImageString calls checkUpdateRepo when normalizing. The only shared state is one
 * JaroWinkler instance, the similarity threshold, the known purl type list and a JSON
 * configuration.
 */
package dev.calbevik.core.util

import com.aallam.similarity.JaroWinkler
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.ContainerImageInfo
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.cytaza.packageurl.PackageUrlBasic
import io.github.oshai.kotlinlogging.KotlinLogging
import io.konform.validation.Validation
import io.konform.validation.Valid
import io.konform.validation.jsonschema.pattern
import kotlinx.serialization.json.Json
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.MarkdownFlavourDescriptor
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

object CommonUtils {
    private val logger = KotlinLogging.logger { }

    /**
     * Inclusive lower bound on Jaro-Winkler similarity, used by isSimilar and detectPurlType.
     */
    private const val SIMILARITY_THRESHOLD = 0.67
    private val jaroWinkler = JaroWinkler()

    /**
     * Built from KNOWN_PURL_TYPES with blank lines and lines starting with '#' removed, so only
     * type names stay in the list.
     */
    val knownPurlTypes = KNOWN_PURL_TYPES.trimIndent().lines().filterNot { it.startsWith("#") }.filterNot { it.isBlank() }

    /**
     * Unknown keys are skipped and relaxed JSON syntax is accepted when decoding, and output is
     * indented when encoding.
     */
    val defaultJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    fun isSimilar(string1: String, string2: String): Boolean =
        jaroWinkler.similarity(string1, string2) >= SIMILARITY_THRESHOLD

    fun normalizePurl(purl: String): String = PackageUrlBasic.parse(purl).toString()

    /**
     * Any exception thrown by parsing becomes null instead of reaching the caller.
     */
    fun normalizeAndCheckPurl(purl: String): String? = runCatching { normalizePurl(purl) }.getOrNull()

    /**
     * Ubuntu and Alpine prefixes map directly, so "ubuntu:22.04" gives "deb/ubuntu". Otherwise
     * every known type is scored against the whole string, scores below the threshold are dropped
     * and the best remaining type wins, or null if none is left.
     */
    fun detectPurlType(string: String): String? = when {
        string.startsWith("ubuntu", ignoreCase = true) -> "deb/ubuntu"
        string.startsWith("alpine", ignoreCase = true) -> "apk/alpine"
        else -> knownPurlTypes
            .associateWith { jaroWinkler.similarity(it, string) }
            .filterValues { it >= SIMILARITY_THRESHOLD }
            .maxByOrNull { it.value }?.key
    }

    /**
     * Check if [reportParser] parses [run].
     *
     * Note: This function does not check the run status.
     * Run may still not be parsable fully.
     */
    fun parserSupports(reportParser: ReportParser, run: Run): Boolean {
        val info = RunExtraInfo.fromPropertyBag(run.properties)
        // A scanner name in the property bag wins over the driver name, and it matches any parser
        // name regardless of case.
        val scannerName = info?.scanner ?: run.tool.driver.name
        return reportParser.allNames.any { it.equals(scannerName, ignoreCase = true) }
    }

    /**
     * Detect issue type from id.
     *
     * Infers the meaning of string from issue's id,
     * e.g. `CVE-2023-12345` is a vulnerability.
     *
     * Not all ids are covered.
     *
     * Detection policy for multiple id is as follows:
     *  - More than 1 *distinct* match -> `null` (ambiguous)
     *  - Exactly 1 *distinct* match -> this match
     *  - Otherwise -> `null`
     */
    fun detectIssueTypeFromId(identifiers: Collection<String>): IssueType? {
        // Types from all matched ids are merged and deduplicated, so two ids of the same type
        // count as one match.
        val detectedTypes = IssueTaxonomy.fromIssueId(identifiers, true)
            .values.flatMap { it.type }.distinct()
        // Several distinct types are ambiguous and give null, and an empty list also gives null
        // through firstOrNull.
        return if (detectedTypes.size > 1) {
            null
        } else {
            detectedTypes.firstOrNull()
        }
    }

    /**
     * Parse container image string as used in docker/podman command.
     *
     * Supports the following formats:
     *  - `repository`
     *  - `repository:tag`
     *  - `repository@digest`
     *  - `repository:tag@digest`
     */
    fun parseContainerImageString(
        imageString: String,
        normalize: Boolean = true
    ): ContainerImageInfo {
        // A bare image ID fails here with IllegalArgumentException.
        require(!imageString.startsWith("sha256:"))
        { "Referring container images by ID is currently not supported" }
        val imageDigestValidation = Validation<String> {
            // A digest must be "sha256:" followed by at least 32 hex characters.
            pattern(Regex("^sha256:[0-9a-fA-F]{32,}\$"))
        }
        val imageTagValidation = Validation<String> {
            // A tag starts with a word character and has at most 128 characters in total.
            pattern(Regex("^\\w[\\w.-]{0,127}\$"))
        }

        var str = imageString
        if (str.startsWith("https://", ignoreCase = true)) {
            // Removes the eight characters of the scheme prefix.
            str = str.drop(8)
        }
        // Without '@' the whole string comes back, fails the digest pattern, and the next line
        // leaves str unchanged.
        val digest = str.substringAfterLast('@')
        val validDigest = imageDigestValidation(digest) is Valid
        str = str.substringBeforeLast('@')
        // Text after the last ':' only counts as a tag if it matches. For "registry:5000/app" the
        // candidate "5000/app" fails because of '/', so the port stays in the repository. For
        // "nginx:1.25" the tag is "1.25".
        val tag = str.substringAfterLast(':', "")
        val validTag = imageTagValidation(tag) is Valid
        if (validTag) {
            str = str.substringBeforeLast(':')
        }

        if (normalize) {
            // For example, "nginx" becomes "docker.io/library/nginx".
            str = checkUpdateRepo(str.substringBeforeLast('@'))
        }

        return ContainerImageInfo(
            repository = str,
            tag = if (validTag) {
                tag
            } else if (validDigest) {
                null
            } else if (normalize) {
                "latest"
            } else {
                null
            },
            digest = if (validDigest) {
                digest
            } else {
                null
            }
        )
    }

    fun isValidImageRepository(repository: String): Boolean {
        val imagePathSegmentValidation = Validation<String> {
            pattern(Regex("^[a-zA-Z0-9-]+\$"))
        }

        val segments = repository.split('/')
        // A first segment with characters other than letters, digits and hyphens is treated as a
        // registry host and must be a valid domain. For "ghcr.io/org/app", "ghcr.io" is checked as
        // a domain, and "org" and "app" as plain segments.
        val firstSegmentPossibleDomain = imagePathSegmentValidation(segments[0]) !is Valid
        if (firstSegmentPossibleDomain && !isValidDomainName(segments[0])) {
            return false
        }

        return segments.drop(if (firstSegmentPossibleDomain) 1 else 0).all {
            imagePathSegmentValidation(it) is Valid
        }
    }

    fun isValidDomainName(string: String): Boolean {
        val portValidation = Validation<String> {
            pattern(Regex("^[0-9]+\$"))
        }
        val domainComponentValidation = Validation<String> {
            pattern(Regex("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])\$"))
        }

        // The port is everything after the first ':', so "host:5000" gives "5000", and
        // "host:50:00" gives "50:00", which fails the digits-only check.
        val port = string.substringAfter(':', "")
        if (port.isNotEmpty()) {
            if (!string.endsWith(port)) {
                return false
            }
            if (portValidation(port) !is Valid) {
                return false
            }
        }

        // Each dot-separated label must be alphanumeric with hyphens only inside it, so an empty
        // label, as in "a..b", fails.
        return string.substringBefore(':').split('.')
            .all { domainComponentValidation(it) is Valid }
    }

    fun checkUpdateRepo(repository: String): String {
        // A bare name is an official Docker Hub image.
        if (!repository.contains("/")) {
            return "docker.io/library/$repository"
        }
        val firstPathSegment = repository.substringBefore("/")
        // A first segment with '.' or ':' is taken as a registry and kept. Otherwise, for example,
        // "user/app" becomes "docker.io/user/app".
        if (firstPathSegment.any { it == '.' || it == ':' }) {
            return repository
        }
        return "docker.io/$repository"
    }

    fun isContainerImageString(string: String): Boolean {
        // No normalization is done, so a bare "nginx" with no tag and no digest is not accepted as
        // an image reference.
        val imageInfo = parseContainerImageString(string, false)
        if (imageInfo.tags.isNullOrEmpty() && imageInfo.digests.isNullOrEmpty()) {
            return false
        }
        return isValidImageRepository(imageInfo.repository)
    }

    /**
     * Check run status.
     *
     * @return `true` if scanner returns error or no invocations are recorded,
     * `false` if all invocations executed successfully (as stated by SARIF).
     */
    fun hasErrors(run: Run): Boolean {
        val invocations = run.invocations
        // Null and empty invocation lists both count as a failed run.
        return if ((run.invocations ?: listOf()).isEmpty()) {
            // Invocations not defined, treat the run as failed
            true
        } else {
            invocations!!.any { !it.executionSuccessful }
        }
    }

    /**
     * Check run status.
     *
     * @return `true` if any run is missing or has errors,
     * `false` if no run has errors.
     */
    fun hasErrors(runs: Collection<Run?>): Boolean {
        // Null entries count as failures, and an empty collection gives false.
        return runs.any { it == null || hasErrors(it) }
    }

    fun toAliasString(name: String, version: String) = run {
        // A version containing whitespace is single-quoted, so ("pkg", "1.0 beta") gives "pkg@'1.0
        // beta'".
        val v = if (Regex("\\s").containsMatchIn(version)) "'$version'" else version
        "$name@$v"
    }

    fun markdownToPlainText(
        markdownText: String,
        flavour: MarkdownFlavourDescriptor = CommonMarkFlavourDescriptor()
    ): String {
        val tree = MarkdownParser(flavour)
            .buildMarkdownTreeFromString(markdownText)
        // Plain text comes from a recursive walk over the parsed tree, which slices node text out
        // of the original string.
        return processASTNode(markdownText, tree).toString()
    }

    private fun processASTNode(
        original: CharSequence,
        node: ASTNode
    ): CharSequence {
        val sb = StringBuilder()
        logger.trace { "type: -->${node.type.name}<--" }
        logger.trace { "content: -->${node.getTextInNode(original)}<--" }

        // Nodes with one-character type names are returned as their raw source text.
        if (node.type.name.length == 1) {
            //Short nodes that only contain md sugar like `*` or `[`
            return node.getTextInNode(original)
        }
        // Whitespace becomes one space and line ends become a newline, then the children are still
        // appended. TEXT and list bullets return their raw text without visiting children.
        when (node.type) {
            MarkdownTokenTypes.WHITE_SPACE -> {
                sb.append(' ')
            }

            MarkdownTokenTypes.EOL -> {
                sb.append('\n')
            }

            MarkdownTokenTypes.LIST_BULLET,
            MarkdownTokenTypes.TEXT -> {
                return node.getTextInNode(original)
            }
        }
        for (child in node.children) {
            sb.append(processASTNode(original, child))
        }
        val name = node.type.name

        // ATX heading nodes, whose type names look like ATX_1, lose the single leading space that
        // follows the hash marker.
        val sequence = if (name.matches(Regex("^ATX_\\d+"))) {
            sb.toString().removePrefix(" ")
        } else {
            sb.toString()
        }

        return sequence
    }
}
