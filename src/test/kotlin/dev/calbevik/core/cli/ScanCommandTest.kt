/*
 * Runs the scan command end to end and checks what it stores. A single engine process is started
 * for the class, and its port is read from the first line it prints and published as DOCKER_HOST.
 * Every test starts with empty storage and a fresh temporary code folder. Results are checked
 * through exit codes, console text, report create output and the stored records.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.testing.test
import dev.calbevik.core.model.generic.Issue
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Runs the scan against the Docker engine stand-in, which the test starts, and the scanner
 * stand-ins of stubs/ (on PATH through the Surefire configuration).
 */
class ScanCommandTest {
    companion object {
        /**
         * Uses the basedir property when set, else a path two levels up.
         */
        private val stubs = File(System.getProperty("basedir") ?: "../..", "stubs")
        private lateinit var engine: Process

        // docker-java keeps its first DOCKER_HOST, so one engine serves every test
        @JvmStatic
        @BeforeAll
        fun start() {
            engine = ProcessBuilder("python3", File(stubs, "docker_engine.py").path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Blocks until the engine prints its port on the first line.
            val port = engine.inputStream.bufferedReader().readLine()
            System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:$port")
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            engine.destroy()
        }
    }

    /**
     * Holds two build files, a requirements list and web/package.json, plus an app.py calling eval
     * on input.
     */
    private val code = Files.createTempDirectory("code").toFile().apply {
        resolve("requirements.txt").writeText("django==3.2.1\nrequests==2.31.0\n")
        resolve("web").mkdir()
        resolve("web/package.json").writeText("""{"name": "web", "dependencies": {"lodash": "^4.17.15"}}""")
        resolve("app.py").writeText("x = eval(input())\n")
    }

    @BeforeTest
    fun storage() {
        File("calbevik-storage").deleteRecursively()
    }

    @AfterTest
    fun removeCode() {
        code.deleteRecursively()
    }

    private fun scan(args: String) = calbevikCli().test("scan $args --retries 0")

    @Test
    fun `scan stores every scanner's runs and the project`() {
        // Enables scout, xray and snyk on top of the scanners run by default, which is why six
        // tools are expected below.
        val result = scan("--image shop:1.0 --code ${code.path} --name shop --version 1.0 --enable scout,xray,snyk")
        assertEquals(0, result.statusCode, result.output)
        assertTrue("Done!" in result.output)

        val out = File("scanned.json")
        assertEquals(0, calbevikCli().test("report create shop 1.0 --to ${out.path} --format json --normalize-by disabled").statusCode)
        val issues = Json.decodeFromString<List<Issue>>(out.readText())
        assertEquals(
            setOf("Grype", "Aquasecurity Trivy", "Semgrep", "Docker Scout", "JFrog Xray", "Snyk Open Source"),
            issues.flatMap { it.detectedBy }.toSet(),
        )
        val log4j = issues.filter { "CVE-2021-44228" in it.identifiers }
        // The image given as shop:1.0 is stored under the full name docker.io/library/shop.
        assertTrue(log4j.isNotEmpty() && log4j.all { it.projects!!.single().name == "docker.io/library/shop" })
        assertTrue(issues.any { "CWE-95" in it.identifiers && it.locations.single().path == "app.py" })
    }

    @Test
    fun `stored runs are reused within the ttl`() {
        assertEquals(0, scan("--image shop:1.0 --only grype").statusCode)
        assertTrue("previous scan(s)" in scan("--image shop:1.0 --only grype").output)
        // The second scan reuses the first; with --ttl=0 nothing is reused, so a new run is
        // stored, leaving two records.
        assertFalse("previous scan(s)" in scan("--image shop:1.0 --only grype --ttl=0").output)
        // the reused run is not stored again
        assertEquals(2, CliFunctions.sarifStorage.getAll("docker.io/library/shop").size)
    }

    @Test
    fun `targets files and snyk in containers per build file`() {
        // The '#' line must not become a target; only the two listed images are scanned.
        val list = File(code, "images.txt").apply { writeText("shop:2.0\n# not an image\n") }
        val yaml = File(code, "images.yaml").apply { writeText("services:\n  web:\n    image: alpine:3.19\n") }
        val result = scan("${list.path} ${yaml.path} --only trivy")
        assertEquals(0, result.statusCode, result.output)
        assertEquals(setOf("docker.io/library/shop", "docker.io/library/alpine"), CliFunctions.sarifStorage.getAll().values.map { it.logExtraInfo.name }.toSet())

        assertEquals(0, scan("--code ${code.path} --only snyk --snyk-oss-container").statusCode)
        // Snyk in containers per build file gives one resolved scan for each of the two build
        // files.
        val snyk = CliFunctions.sarifStorage.resolveLatestScans(code.path)!!
        assertEquals(2, snyk.size)
    }

    @Test
    fun `scan error paths`() {
        val badTtl = scan("--image shop:1.0 --ttl 5x")
        assertEquals(1, badTtl.statusCode)
        assertTrue("Cannot parse TTL value '5x'" in badTtl.output)
        // No image, code or file arguments leaves nothing to scan and exits with 1.
        val nothing = scan("--only grype")
        assertEquals(1, nothing.statusCode)
        assertTrue("Nothing to scan (no targets)" in nothing.output)
        // A scan that fails ends with exit code 1 and a summary line rather than an exception.
        val failing = scan("--image unknown:1 --only xray --dont-pull")
        assertEquals(1, failing.statusCode)
        assertTrue("There were errors during scanning" in failing.output)
    }
}
