/*
 * Covers the standalone helpers around parsing and reporting: container image strings, issue type
 * detection from ids, merging issues by identifier and by component, package URL canonicalisation,
 * gzip wrapping of report artifacts and reading image lists from files. Each test calls its helper
 * directly on literal input. The normalization tests build issues through the local issue helper,
 * so only scanner, ids, component and severity differ between them.
 */
package dev.calbevik.core.util

import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.sarif.Artifact
import dev.calbevik.core.model.sarif.ArtifactRoles
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.util.compress.Extensions.decompressText
import dev.calbevik.core.util.compress.Extensions.fromBytes
import dev.calbevik.core.util.config.ConfigFile
import dev.calbevik.core.util.normalization.NormalizationUtils
import dev.cytaza.packageurl.PackageUrlBasic
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UtilTest {

    @Test
    fun `container image strings are parsed and normalized`() {
        // A syntactically complete sha256 digest built from a repeated character.
        val digest = "sha256:" + "a".repeat(64)
        // A bare name is expected to gain the default registry, the library namespace and the
        // latest tag, with digests null rather than empty.
        with(CommonUtils.parseContainerImageString("nginx")) {
            assertEquals("docker.io/library/nginx", repository)
            assertEquals(setOf("latest"), tags)
            assertNull(digests)
        }
        // The registry's port colon stays in the repository, while the tag and the digest are
        // split out into their own sets.
        with(CommonUtils.parseContainerImageString("localhost:5000/team/app:1.2@$digest")) {
            assertEquals("localhost:5000/team/app", repository)
            assertEquals(setOf("1.2"), tags)
            assertEquals(setOf(digest), digests)
        }
        // With a digest and no tag, no latest tag is added and tags stays null.
        assertEquals(null, CommonUtils.parseContainerImageString("ghcr.io/org/app@$digest").tags)
        // A digest on its own has no repository and is rejected.
        assertFailsWith<IllegalArgumentException> { CommonUtils.parseContainerImageString(digest) }

        assertTrue(CommonUtils.isContainerImageString("alpine:3.19"))
        // isContainerImageString is stricter than parsing: a bare name, my_org/app:1 and a comment
        // line are all rejected, though a bare name still parses above.
        assertFalse(CommonUtils.isContainerImageString("alpine"))
        assertFalse(CommonUtils.isContainerImageString("my_org/app:1"))
        assertFalse(CommonUtils.isContainerImageString("# comment:1"))
    }

    @Test
    fun `issue type is detected from known ids only when unambiguous`() {
        // XRAY ids do not conflict with the CVE, so the pair still gives a component
        // vulnerability; the unknown rule name likewise does not block CWE.
        assertEquals(IssueType.COMPONENT_VULNERABILITY, CommonUtils.detectIssueTypeFromId(listOf("XRAY-1234", "CVE-2020-1234")))
        assertEquals(IssueType.CODE_VULNERABILITY, CommonUtils.detectIssueTypeFromId(listOf("CWE-79", "my-rule")))
        // A CVE with a CWE points to two types, so the result is null; a lone id of no known kind
        // also gives null.
        assertNull(CommonUtils.detectIssueTypeFromId(listOf("CVE-2020-1234", "CWE-79")))
        assertNull(CommonUtils.detectIssueTypeFromId(listOf("my-rule")))
    }

    /**
     * The same string is passed as both Component arguments, so issues with equal component
     * strings share one component.
     */
    private fun issue(scanner: String, vararg ids: String, component: String? = null, severity: IssueSeverity? = null) = Issue(
        summary = "$scanner finding", detectedBy = setOf(scanner), identifiers = ids.toSet(), severity = severity,
        components = setOfNotNull(component?.let { Component(it, it) }),
    )

    @Test
    fun `normalization by identifier merges issues sharing a primary id`() {
        // The result is a pair of merged issues and the issues that carry no id of a known kind.
        val (merged, withoutIds) = NormalizationUtils().normalizeByIdentifier(listOf(
            issue("Grype", "CVE-2021-44228", "GHSA-jfh8-c2jp-5v3q", severity = IssueSeverity.CRITICAL),
            issue("Trivy", "cve-2021-44228", severity = IssueSeverity.HIGH),
            issue("Grype", "GHSA-2345-6789-cfgh"),
            issue("Semgrep", "some.rule"),
        ))
        // Trivy's lower-case cve still merges with Grype's CVE, leaving the log4j issue and the
        // lone GHSA issue.
        assertEquals(2, merged.size)
        val log4j = merged.single { it.detectedBy.size == 2 }
        assertEquals(setOf("Grype", "Trivy"), log4j.detectedBy)
        // The merged issue keeps CRITICAL from Grype over HIGH from Trivy.
        assertEquals(IssueSeverity.CRITICAL, log4j.severity)
        assertTrue(IssueFlag.NORMALIZED in log4j.flags)
        assertEquals(listOf("Semgrep"), withoutIds.flatMap { it.detectedBy })
        // Passing the merged output in again is expected to throw.
        assertFailsWith<IllegalArgumentException> { NormalizationUtils().normalizeByIdentifier(merged) }

        // A preferred CVSS without a vector borrows the vector of an equal score
        val vector = "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:N/A:N"
        // Scout is named as preferred and matches the Docker Scout detector, whose 7.5 score has
        // no vector, so Trivy's equal 7.5 score supplies the vector.
        val (preferred, _) = NormalizationUtils().normalizeByIdentifier(listOf(
            issue("Trivy", "CVE-2023-5363", severity = IssueSeverity.HIGH).copy(cvssInfo = CvssInfo(7.5, vector)),
            issue("Docker Scout", "CVE-2023-5363", severity = IssueSeverity.HIGH).copy(cvssInfo = CvssInfo(7.5)),
        ), listOf("Scout"))
        assertEquals(CvssInfo(7.5, vector), preferred.single().cvssInfo)
    }

    @Test
    fun `normalization by component merges issues on the same package`() {
        // The two log4j issues merge although one purl carries a type=jar qualifier; lodash stays
        // alone and the Semgrep issue, having no component, is returned separately.
        val (merged, withoutComponent) = NormalizationUtils().normalizeByComponent(listOf(
            issue("Grype", "CVE-2021-1", component = "pkg:maven/org.apache.logging.log4j/log4j-core@2.14.1"),
            issue("Trivy", "CVE-2021-2", component = "pkg:maven/org.apache.logging.log4j/log4j-core@2.14.1?type=jar"),
            issue("Trivy", "CVE-2021-3", component = "pkg:npm/lodash@4.17.20"),
            issue("Semgrep", "CWE-79"),
        ))
        assertEquals(2, merged.size)
        // Merging keeps the identifiers of both issues.
        assertEquals(setOf("CVE-2021-1", "CVE-2021-2"), merged.single { it.detectedBy.size == 2 }.identifiers)
        assertEquals(1, withoutComponent.size)
    }

    @Test
    fun `purls are normalized and validated`() {
        // The input has an upper-case type, an upper-case qualifier key, an empty qualifier and
        // dot segments in the subpath.
        val purl = PackageUrlBasic.parse("pkg:NPM/%40angular/core@1.0.0?Arch=x86&empty=#/src/./lib/")
        // canonical lowercases the type and the key, drops the empty qualifier and cleans the
        // subpath, while coordinates also drops qualifiers and subpath.
        assertEquals("pkg:npm/%40angular/core@1.0.0?arch=x86#src/lib", purl.canonical)
        assertEquals("pkg:npm/%40angular/core@1.0.0", purl.coordinates)
        // A raw form and its canonical form parse to equal values.
        assertEquals(PackageUrlBasic.parse("pkg:npm/%40angular/core@1.0.0?arch=x86#src/lib"), purl)
        // A type starting with a digit is rejected; in the non-strict call below, a key starting
        // with a digit makes isValid false instead of throwing.
        assertFailsWith<IllegalArgumentException> { PackageUrlBasic.parse("pkg:1npm/core@1") }
        assertFalse(PackageUrlBasic.parse("pkg:npm/core@1?1key=v", strict = false).isValid)
        // A scheme other than pkg is rejected.
        assertFailsWith<IllegalArgumentException> { PackageUrlBasic.parse("http:npm/core@1") }
    }

    @Test
    fun `stored report contents survive the compress round trip`() {
        // The repeated JSON is stored gzip-compressed, as the MIME type check shows, and
        // decompresses back to the same text.
        val report = """{"matches":[]}""".repeat(50)
        val artifact = Artifact.fromBytes(report.encodeToByteArray(), Format.JSON, "report", setOf(ArtifactRoles.RESULT_FILE))!!
        assertEquals("application/gzip", artifact.mimeType)
        assertEquals(report, artifact.decompressText())
        // Input of only whitespace yields null instead of an artifact.
        assertNull(Artifact.fromBytes("  \n".encodeToByteArray()))
    }

    @Test
    fun `image lists are read from text and YAML files`() {
        val dir = Files.createTempDirectory("images")
        val text = dir.resolve("images.txt").toFile().apply {
            // The text mixes CRLF and LF endings, a comment, a blank line, ALPINE:3.19 and a
            // non-image line; only alpine:3.19 and the ghcr.io image remain, in file order.
            writeText("alpine:3.19\r\n# comment:1\n\nALPINE:3.19\nnot an image\nghcr.io/org/app:2\n")
        }
        assertEquals(listOf("alpine:3.19", "ghcr.io/org/app:2"), ConfigFile.readImagesFromFile(text.path))
        val yaml = dir.resolve("images.yaml").toFile().apply {
            writeText("services:\n  web:\n    image: nginx:1.25\n  db:\n    image: postgres:16\ncommand: |\n  run redis:7 now\n")
        }
        // Images come from image keys and also from inside a block string, in document order.
        assertEquals(listOf("nginx:1.25", "postgres:16", "redis:7"), ConfigFile.readImagesFromFile(yaml.path))
        // A missing file yields an empty list rather than an exception.
        assertEquals(emptyList(), ConfigFile.readImagesFromFile(dir.resolve("missing.yml").toString()))
    }
}
