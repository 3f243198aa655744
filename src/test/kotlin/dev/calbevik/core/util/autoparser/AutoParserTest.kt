/*
 * Feeds sample scanner reports from the test resources into AutoParser, which works out the report
 * format by itself and turns the report into generic issues, then checks the fields each format
 * fills in. The parse helper expects exactly one issue per resource. Further tests cover inline
 * SARIF variants, input that matches two formats or none, and a round trip where the generic
 * exporters write the parsed issues and the SARIF export is parsed again.
 */
package dev.calbevik.core.util.autoparser

import dev.calbevik.core.exporter.generic.GenericExporterCsv
import dev.calbevik.core.exporter.generic.GenericExporterHtml
import dev.calbevik.core.exporter.generic.GenericExporterJson
import dev.calbevik.core.exporter.generic.GenericExporterSarif
import dev.calbevik.core.exporter.generic.GenericReportTableFormat
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.parser.sarif.Extensions.fromBytes
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AutoParserTest {

    /**
     * single() fails the test if the resource yields more or fewer than one issue.
     */
    private fun parse(name: String): Issue =
        AutoParser().autoParseToGeneric(javaClass.getResource("/reports/$name")!!.readBytes()).single()

    @Test
    fun `container scanner reports are recognised`() {
        // Both of Grype's ids are kept, the fix version lands on the component, and the issue
        // carries the FIXABLE flag.
        with(parse("grype.json")) {
            assertEquals(setOf("Grype"), detectedBy)
            assertEquals(setOf("GHSA-jfh8-c2jp-5v3q", "CVE-2021-44228"), identifiers)
            assertEquals(IssueSeverity.CRITICAL, severity)
            assertEquals(setOf("2.15.0"), components.single().fixVersions)
            assertTrue(IssueFlag.FIXABLE in flags)
        }
        with(parse("trivy.json")) {
            // Trivy's detector name differs from the short scanner name, the purl keeps all its
            // qualifiers, and the target comes from the report.
            assertEquals(setOf("Aquasecurity Trivy"), detectedBy)
            assertEquals(setOf("CVE-2023-5363", "CWE-684"), identifiers)
            assertEquals(IssueSeverity.HIGH, severity)
            assertEquals("pkg:apk/alpine/libssl3@3.1.3-r0?arch=x86_64&distro=3.19.0", components.single().purl)
            assertEquals("shop:1.0", targets!!.single().target)
        }
        with(parse("xray.json")) {
            assertEquals(setOf("JFrog Xray"), detectedBy)
            assertEquals(setOf("XRAY-140607", "CVE-2020-8203"), identifiers)
            // The CVSS score is read as the number 7.4.
            assertEquals(7.4, cvssInfo!!.cvssScore)
            assertEquals("pkg:npm/lodash@4.17.15", components.single().purl)
            assertEquals(setOf("4.17.19"), components.single().fixVersions)
        }
        with(parse("scout.sarif")) {
            assertEquals(setOf("Docker Scout"), detectedBy)
            assertEquals(setOf("CVE-2023-5363"), identifiers)
            assertEquals(IssueSeverity.HIGH, severity)
            assertEquals(setOf("3.1.4-r0"), components.single().fixVersions)
        }
        with(parse("grype.sarif")) {
            assertEquals(setOf("Grype"), detectedBy)
            assertTrue("CVE-2021-44228" in identifiers)
            assertEquals(IssueSeverity.CRITICAL, severity)
        }
        with(parse("trivy.sarif")) {
            assertEquals(setOf("Aquasecurity Trivy"), detectedBy)
            assertEquals("shop:1.0", targets!!.single().target)
        }
        // The help table of an Xray SARIF rule may end with a newline
        val xray = """{"version":"2.1.0","runs":[{"tool":{"driver":{"name":"JFrog Xray Scanner","rules":[{"id":"CVE-2020-8203",
            "shortDescription":{"text":"[CVE-2020-8203] lodash 4.17.15"},"properties":{"security-severity":"7.4"},
            "help":{"text":"Prototype pollution","markdown":"| Severity | Dependency | Fixed |\n| --- | --- | --- |\n| High | `package.json` | [4.17.19] |\n"}}]}},
            "results":[{"ruleId":"CVE-2020-8203","message":{"text":"[CVE-2020-8203] lodash 4.17.15"}}]}]}"""
        // The table's last row ends in a newline; its Dependency cell becomes the location and its
        // Fixed cell, without brackets, becomes the fix version.
        with(AutoParser().autoParseToGeneric(xray.encodeToByteArray()).single()) {
            assertEquals(setOf(IssueLocation("package.json")), locations)
            assertEquals(setOf("4.17.19"), components.single().fixVersions)
        }
    }

    @Test
    fun `code and open source reports are recognised`() {
        with(parse("semgrep.json")) {
            assertEquals(setOf("Semgrep"), detectedBy)
            assertEquals(setOf("CWE-95", "python.lang.security.audit.eval-detected.eval-detected"), identifiers)
            assertEquals(IssueType.CODE_VULNERABILITY, type)
            assertEquals(setOf(IssueLocation("app/main.py", 12)), locations)
        }
        with(parse("semgrep.sarif")) {
            assertEquals(setOf("Semgrep"), detectedBy)
            assertTrue("CWE-95" in identifiers)
        }
        // The run's property bag gives the base path when no run info is passed in
        val semgrep = javaClass.getResource("/reports/semgrep.sarif")!!.readText()
            .replace("\"uri\": \"app/main.py\"", "\"uri\": \"/src/app/main.py\"")
            .replaceFirst("\"tool\":", "\"properties\": {\"calbevik-info\": {\"basePath\": \"/src\"}}, \"tool\":")
        // The basePath /src turns the absolute uri /src/app/main.py back into app/main.py,
        // matching the unmodified report.
        assertEquals(setOf(IssueLocation("app/main.py", 12)), AutoParser().autoParseToGeneric(semgrep.encodeToByteArray()).single().locations)
        with(parse("snyk-oss.json")) {
            assertEquals(setOf("Snyk Open Source"), detectedBy)
            assertEquals(setOf("SNYK-JS-LODASH-567746", "CVE-2020-8203", "CWE-400"), identifiers)
            // paths holds the dependency chain from the project down to the vulnerable package.
            assertEquals(setOf(listOf("shop@1.0.0", "lodash@4.17.15")), paths)
            assertEquals("pkg:npm/lodash@4.17.15", components.single().purl)
        }
        with(parse("snyk-code.sarif")) {
            assertEquals(setOf("Snyk Code"), detectedBy)
            assertEquals(setOf("javascript/Sqli", "CWE-89"), identifiers)
            assertEquals(setOf(IssueLocation("routes/search.js", 20)), locations)
        }
        with(parse("codeql.sarif")) {
            assertEquals(setOf("CodeQL"), detectedBy)
            assertEquals(IssueSeverity.HIGH, severity)
            assertTrue("cwe-079" in identifiers)
            assertEquals(IssueType.CODE_VULNERABILITY, type)
        }
        val osv = """{"version":"2.1.0","runs":[{"tool":{"driver":{"name":"osv-scanner"}},
            "results":[{"ruleId":"CVE-2020-8203","message":{"text":"lodash prototype pollution"}}]}]}"""
        // The SARIF names no issue type, and the CVE rule id is expected to make it a component
        // vulnerability.
        assertEquals(IssueType.COMPONENT_VULNERABILITY, AutoParser().autoParseToGeneric(osv.encodeToByteArray()).single().type)
    }

    @Test
    fun `ambiguous and unrecognised reports`() {
        // Parsing and printing compacts each report to one line so the two objects can be joined.
        val grype = Json.parseToJsonElement(javaClass.getResource("/reports/grype.json")!!.readText()).toString()
        val trivy = Json.parseToJsonElement(javaClass.getResource("/reports/trivy.json")!!.readText()).toString()
        // Dropping Grype's closing brace and Trivy's opening brace joins their top-level keys into
        // one object that looks like both formats.
        val both = grype.dropLast(1) + "," + trivy.drop(1)
        // An Error rather than an exception is expected, and its message names both matching
        // scanners.
        val error = assertFailsWith<Error> { AutoParser().autoParseToGeneric(both.encodeToByteArray()) }
        assertTrue("Grype" in error.message!! && "Trivy" in error.message!!)
        // A JSON object of no known format yields an empty list, not an error.
        assertEquals(emptyList(), AutoParser().autoParseToGeneric("""{"hello": "world"}""".encodeToByteArray()))
    }

    @Test
    fun `exporters write the generic report`() {
        // One component finding and one code finding, so every exporter sees both kinds.
        val issues = listOf("grype.json", "semgrep.json").map { parse(it) }
        val dir = Files.createTempDirectory("export")

        GenericExporterJson.export(issues, dir.resolve("r.json").toString(), true)
        // The JSON export decodes back to an equal list, so every Issue field survives
        // serialization.
        assertEquals(issues, Json.decodeFromString<List<Issue>>(dir.resolve("r.json").toFile().readText()))

        GenericExporterCsv.export(issues, dir.resolve("r.csv").toString(), false)
        val csv = dir.resolve("r.csv").toFile().readText()
        // The CSV starts with the shared table headers joined by commas, and locations are written
        // as path:line.
        assertTrue(csv.startsWith(GenericReportTableFormat.headers.joinToString(",")))
        assertTrue("CVE-2021-44228" in csv && "app/main.py:12" in csv)

        GenericExporterHtml.export(issues, dir.resolve("r.html").toString(), false)
        val html = dir.resolve("r.html").toFile().readText()
        // The HTML contains text taken from the Grype issue.
        assertTrue(html.startsWith("<!DOCTYPE html>") && "Remote code injection in Log4j" in html)

        GenericExporterSarif.export(issues, dir.resolve("r.sarif").toString(), false)
        val sarif = SarifLog.fromBytes(dir.resolve("r.sarif").toFile().readBytes())
        // Both issues become results of one run, and AutoParser reads that file back as two
        // issues.
        assertEquals(2, sarif.runs.single().results!!.size)
        assertEquals(2, AutoParser().autoParseToGeneric(dir.resolve("r.sarif").toFile().readBytes()).size)
    }
}
