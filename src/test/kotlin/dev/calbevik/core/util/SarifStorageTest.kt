/*
 * Runs SarifStorage end to end in a fresh temporary directory. Component reports are stored by
 * name and version with runs whose property bag carries RunExtraInfo, and a project report then
 * lists those components by reference. Resolving the project collects the runs of each referenced
 * component, one per scanner even when a scanner was stored twice. Each storeReport call must come
 * before the lookups that rely on it, since the storage is the only state the test shares.
 */
package dev.calbevik.core.util

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Invocation
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.Tool
import dev.calbevik.core.model.sarif.ToolComponent
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.storage.Extensions.displayBestAlias
import dev.calbevik.core.util.storage.SarifStorage
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SarifStorageTest {

    /**
     * successful feeds executionSuccessful of the single invocation, which getAll filters on
     * unless successfulOnly is false.
     */
    private fun run(scanner: String, target: ScanTarget, successful: Boolean = true) = Run(
        tool = Tool(driver = ToolComponent(name = scanner)),
        invocations = listOf(Invocation(executionSuccessful = successful)),
        properties = JsonObject(mapOf(RunExtraInfo.asJsonField(target = target, scanner = scanner))),
    )

    @Test
    fun `a project resolves to the latest scans of its components`() {
        val storage = SarifStorage(Files.createTempDirectory("storage").toString())
        val image = ScanTarget("docker.io/library/nginx:1.25", TargetType.CONTAINER_IMAGE)
        val code = ScanTarget("/src/shop", TargetType.DIRECTORY)
        // As the scan stores them: one report per scanner run set
        for (scanner in listOf("Grype", "Trivy", "Grype"))
            // Grype is stored twice under the same name and version, yet resolution below yields
            // it once.
            storage.storeReport("docker.io/library/nginx", "sha256:1", setOf("docker.io/library/nginx:1.25"), sarifRuns = listOf(run(scanner, image)))
        storage.storeReport("shop-code", "abc", sarifRuns = listOf(run("Semgrep", code)))
        // The failed Semgrep run comes after the successful one; getAll counts it only with
        // successfulOnly false, giving 1 and then 2.
        storage.storeReport("shop-code", "abc", sarifRuns = listOf(run("Semgrep", code, successful = false)))
        // The project report holds no runs, only references to the two component reports by name
        // and version.
        storage.storeReport("shop", "1.0", components = setOf(
            ComponentReference.create("docker.io/library/nginx", "sha256:1"),
            ComponentReference.create("shop-code", "abc"),
        ))

        // The lookup uses SHOP although the report was stored as shop, so name matching is
        // expected to ignore case.
        val scans = storage.resolveLatestScans("SHOP", "1.0")!!
        assertEquals(listOf("Grype", "Semgrep", "Trivy"), scans.map { it.runInfo.scanner!! }.sorted())
        // Each resolved runInfo must equal what is parsed back from the run's own property bag, so
        // resolution neither drops nor alters it.
        scans.forEach { assertEquals(it.runInfo, RunExtraInfo.fromPropertyBag(it.run.properties)) }
        // The alias shown comes from the aliases given to storeReport, not from the stored
        // repository name.
        assertEquals("docker.io/library/nginx:1.25", scans.first { it.runInfo.scanner == "Grype" }.displayBestAlias())
        assertEquals(1, storage.getAll("shop-code").size)
        assertEquals(2, storage.getAll("shop-code", successfulOnly = false).size)
        // An unknown version gives null rather than an empty list.
        assertNull(storage.resolveLatestScans("shop", "2.0"))

        // One report may hold the runs of several scanners
        storage.storeReport("alpine", "sha256:2", sarifRuns = listOf(run("Grype", image), run("Trivy", image)))
        val runs = storage.resolveLatestScans("alpine", "sha256:2")!!
        assertEquals(listOf("Grype", "Trivy"), runs.map { it.runInfo.scanner!! }.sorted())
        runs.forEach { assertEquals(it.runInfo, RunExtraInfo.fromPropertyBag(it.run.properties)) }

        // A folder whose aliases are all pinned to commits shows its first alias
        val pinned = listOf("repo@" + "a".repeat(40), "repo@" + "b".repeat(40))
        storage.storeReport("repo", "abc", pinned.toSet(), sarifRuns = listOf(run("Semgrep", code)))
        // single() also checks that this report resolves to exactly one run.
        assertEquals(pinned.first(), storage.resolveLatestScans("repo", "abc")!!.single().displayBestAlias())
    }
}
