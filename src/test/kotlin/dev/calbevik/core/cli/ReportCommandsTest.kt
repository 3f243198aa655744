/*
 * Tests the report subcommands by running the CLI through Clikt's test helper and checking exit
 * codes, console text and JSON output. Before each test the calbevik-storage folder is cleared and
 * two versions of the project shop are stored. Each version lists component references whose own
 * scan records are stored first. The tests then read those records back through list, show, create
 * and compare, decoding JSON reports as lists of Issue.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.testing.test
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueStatus
import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Artifact
import dev.calbevik.core.model.sarif.ArtifactRoles
import dev.calbevik.core.model.sarif.Invocation
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.Tool
import dev.calbevik.core.model.sarif.ToolComponent
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.compress.Extensions.fromBytes
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Clock

class ReportCommandsTest {

    /**
     * Resolves a file under the test resources' reports folder; a missing resource fails at the !!
     * before any file is opened.
     */
    private fun report(name: String) = File(javaClass.getResource("/reports/$name")!!.toURI())

    /**
     * Stores one run with the given report as its result artifact and the target and scanner as
     * run properties. The invocation ends now, so each later call gets a newer timestamp in
     * storage.
     */
    private fun storeScan(name: String, version: String, type: TargetType, scanner: String, report: String) =
        CliFunctions.sarifStorage.storeReport(name, version, setOf("$name:$version"), sarifRuns = listOf(Run(
            tool = Tool(ToolComponent(name = "Calbevik Scanner for '$scanner'")),
            invocations = listOf(Invocation(executionSuccessful = true, endTimeUtc = Clock.System.now())),
            artifacts = setOf(Artifact.fromBytes(report(report).readBytes(), Format.JSON, "report", setOf(ArtifactRoles.RESULT_FILE))!!),
            properties = JsonObject(mapOf(RunExtraInfo.asJsonField(ScanTarget(name, type), scanner))),
        )))

    @BeforeTest
    fun storage() {
        File("calbevik-storage").deleteRecursively()
        // Version 1.0: an image scanned by Grype and Trivy, and a code folder scanned by Semgrep
        storeScan("shop-image", "sha256:aaa", TargetType.CONTAINER_IMAGE, "Anchore Grype", "grype.json")
        // Same image and version as the line above, so the image ends up with two records that
        // differ only by scanner.
        storeScan("shop-image", "sha256:aaa", TargetType.CONTAINER_IMAGE, "Aquasecurity Trivy", "trivy.json")
        storeScan("shop-code", "c1", TargetType.DIRECTORY, "Semgrep", "semgrep.json")
        // Components only, no runs: storeReport accepts this and stamps the record with the
        // current time.
        CliFunctions.sarifStorage.storeReport("shop", "1.0", components = setOf(
            ComponentReference.create("shop-image", "sha256:aaa"), ComponentReference.create("shop-code", "c1")))
        // Version 2.0: a new image without the Log4j finding, the same code, and new dependencies
        storeScan("shop-image", "sha256:bbb", TargetType.CONTAINER_IMAGE, "Aquasecurity Trivy", "trivy.json")
        storeScan("shop-deps", "1", TargetType.DIRECTORY, "Snyk Open Source", "snyk-oss.json")
        // shop-code keeps version c1, so it counts as unchanged between 1.0 and 2.0.
        CliFunctions.sarifStorage.storeReport("shop", "2.0", components = setOf(
            ComponentReference.create("shop-image", "sha256:bbb"), ComponentReference.create("shop-code", "c1"),
            ComponentReference.create("shop-deps", "1")))
    }

    private fun readJson(file: File) = Json.decodeFromString<List<Issue>>(file.readText())

    @Test
    fun `help shows the command tree`() {
        // Expects the report entry on the line just before the scan entry in the help listing.
        assertTrue(Regex("report .*\\n.*scan ").containsMatchIn(calbevikCli().test("--help").output))
        val report = calbevikCli().test("report --help").output
        listOf("convert", "list", "show", "create", "compare").forEach { assertTrue(it in report) }
        assertTrue("experimental" in calbevikCli().test("report list").output)
    }

    @Test
    fun `convert writes the normalized generic report`() {
        val out = File("converted.json")
        val files = listOf("grype.json", "trivy.json", "scout.sarif").map { report(it).path }
        val result = calbevikCli().test(listOf("report", "convert") + files + listOf("--to", out.path, "--format", "json", "--normalize-by", "id", "--prefer", "Docker Scout"))
        assertEquals(0, result.statusCode)
        assertTrue("Collected 3 findings total" in result.output)
        // Three findings normalized by id into two: one of three removed gives the 33.3%
        // reduction.
        assertTrue("Normalized size: 2 findings (33.3% size reduction)" in result.output)
        // single also asserts that exactly one normalized issue was reported by two tools.
        val merged = readJson(out).single { it.detectedBy.size == 2 }
        assertEquals(setOf("Aquasecurity Trivy", "Docker Scout"), merged.detectedBy)

        // With no input files the command throws instead of returning an exit code.
        assertFailsWith<IllegalArgumentException> { calbevikCli().test("report convert --to ${out.path}") }
    }

    @Test
    fun `list filters the latest stored projects and components`() {
        // The image version scanned twice is listed once, unless --all
        assertEquals(2, calbevikCli().test("report list shop-image").output.lines().count { "shop-image" in it })
        assertEquals(3, calbevikCli().test("report list shop-image --all").output.lines().count { "shop-image" in it })
        val complex = calbevikCli().test("report list --complex").output
        assertTrue("2.0" in complex && "shop-code" !in complex)
        assertTrue("No records" in calbevikCli().test("report list nothing-like-this").output)
    }

    @Test
    fun `show lists components with their scans`() {
        val shown = calbevikCli().test("report show shop 1.0")
        assertEquals(0, shown.statusCode)
        listOf("shop-image:sha256:aaa", "shop-code:c1", "Container image", "Code directory", "Anchore Grype", "Semgrep")
            .forEach { assertTrue(it in shown.output, it) }
        // A version with no stored record ends with exit code 1 and a message instead of an
        // exception.
        val missing = calbevikCli().test("report show shop 9.9")
        assertEquals(1, missing.statusCode)
        assertTrue("Could not find any records for shop@9.9" in missing.output)
    }

    @Test
    fun `create tags each issue with its component`() {
        val out = File("created.json")
        assertEquals(0, calbevikCli().test("report create shop 1.0 --to ${out.path} --format json").statusCode)
        val issues = readJson(out)
        assertEquals(3, issues.size)
        val log4j = issues.single { "CVE-2021-44228" in it.identifiers }
        // The Log4j issue is tied only to the image component at sha256:aaa, not to shop-code.
        assertEquals(listOf("shop-image" to "sha256:aaa"), log4j.projects!!.map { it.name to it.version })
        assertEquals(setOf("shop-image"), log4j.targets!!.map { it.target }.toSet())

        val missing = calbevikCli().test("report create shop 9.9 --to ${out.path}")
        assertEquals(1, missing.statusCode)
        assertTrue("No records found for 'shop' version '9.9'" in missing.output)
    }

    @Test
    fun `compare shows the component overview and the issue comparison`() {
        val out = File("compared.json")
        val result = calbevikCli().test("report compare shop 1.0 shop 2.0 --to ${out.path} --format json")
        assertEquals(0, result.statusCode)
        // Expected component overview: shop-deps is new, shop-image moves from sha256:aaa to
        // sha256:bbb, shop-code stays the same, and the count grows from 2 to 3.
        assertTrue(Regex("New x 1\\s+shop-deps").containsMatchIn(result.output))
        assertTrue(Regex("Changed x 1.*\\s+shop-image\\s+sha256:aaa\\s+sha256:bbb").containsMatchIn(result.output))
        assertTrue(Regex("Unchanged x 1\\s+shop-code").containsMatchIn(result.output))
        assertTrue("Total component count: 2 -> 3" in result.output)
        // Keys each issue by its first CVE or CWE identifier; an issue with neither makes first
        // throw.
        val statuses = readJson(out).associate { it.identifiers.first { id -> id.startsWith("CVE") || id.startsWith("CWE") } to it.status }
        // The Log4j finding belongs to the replaced image version and so counts as removed.
        assertEquals(IssueStatus.REMOVED, statuses["CVE-2021-44228"])
        assertEquals(IssueStatus.UNCHANGED, statuses["CWE-95"])
        assertEquals(IssueStatus.UNCHANGED, statuses["CVE-2023-5363"])
        assertEquals(IssueStatus.NEW, statuses["CVE-2020-8203"])

        // Either side of the comparison may be missing; an unknown second project ends with exit
        // code 1.
        val missing = calbevikCli().test("report compare shop 1.0 nothing 1")
        assertEquals(1, missing.statusCode)
        assertTrue("No records found for project 'nothing' version '1'" in missing.output)
    }
}
