/*
 * Runs the CLI scan command from start to finish: it works out which scanners are on, prints them
 * and the targets, optionally pulls container images, and then scans each target. Scans found in
 * SARIF storage that are newer than the TTL are reused instead of being run again. Targets are
 * handled one after another through flatMap, while the scanners for a single target run
 * concurrently as async tasks on the given scope and share one storage mutex. The results are
 * grouped by resolved reference, stored as project components when a name is given, and any run
 * errors end the program with exit code 1.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.mordant.animation.progress.animateOnThread
import com.github.ajalt.mordant.rendering.TextColors.*
import com.github.ajalt.mordant.rendering.TextStyles.*
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.widgets.Spinner
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.spinner
import com.github.ajalt.mordant.widgets.progress.text

import dev.calbevik.core.cli.CliFunctions.availableScanners
import dev.calbevik.core.cli.CliFunctions.collectScannerParameters
import dev.calbevik.core.cli.CliFunctions.display
import dev.calbevik.core.cli.CliFunctions.resolveCodeInfo
import dev.calbevik.core.cli.CliFunctions.resolveImageInfo
import dev.calbevik.core.cli.CliFunctions.sarifStorage
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.TargetType.CONTAINER_IMAGE
import dev.calbevik.core.model.taxonomy.TargetType.DIRECTORY
import dev.calbevik.core.scanner.docker.scout.ScannerDockerScout
import dev.calbevik.core.scanner.jfrog.xray.ScannerJfrogXray
import dev.calbevik.core.scanner.snyk.oss.ScannerSnykOss
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.display
import dev.calbevik.core.util.Extensions.supports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Clock

import dev.calbevik.core.util.config.ConfigFile

import java.io.File

import kotlin.io.normalize
import kotlin.time.Duration

internal suspend fun CalbevikCli.Scan.runScan(scope: CoroutineScope) {
    if (commonOptions.verbose) {
        CliFunctions.logger = CliLogger("Calbevik", terminal)
    }

    // A TTL of exactly "0" turns off reuse of cached scans. Any other value must parse as a kotlin
    // Duration, such as "1d" or "12h". A parse failure prints an error and exits with code 1.
    val ttlDuration = if (ttl == "0")
        Duration.ZERO
    else
        try {
            Duration.parse(ttl)
        } catch (error: Throwable) {
            terminal.println(red("ERROR: Cannot parse TTL value '$ttl'"))
            throw ProgramResult(1)
        }
    // Scans with a timestamp after this instant count as fresh. For example, with a TTL of 1d only
    // scans from the last 24 hours are reused. With a TTL of 0 the cutoff is now, but the cache
    // lookup is skipped anyway.
    val cacheCutoffTime = Clock.System.now() - ttlDuration

    val scannerParameters = collectScannerParameters(availableScanners.keys)
    val abbrList = availableScanners.values.flatten()
    // Counts how many scanners claim each abbreviation. For example, if "x" is listed under two
    // scanners it maps to 2, and the table marks it "x*".
    val abbrCounts = abbrList.distinct()
        .associateWith { abbr ->
            abbrList.count { it == abbr }
        }
    // Each scanner maps to a pair of (enabled, reason). The first matching branch wins, so a
    // missing required parameter disables a scanner even when it is named in enable or only.
    // Explicit enable also beats disable, and a match by name or by any abbreviation counts the
    // same.
    val scannerStatus = availableScanners.keys.associateWith { scanner ->
        val enableOnly = enable + only
        val abbreviations = availableScanners[scanner]
        when {
            scanner.parameters.filter {
                it.value.required
            }.keys.any {
                it !in scannerParameters.keys
            } -> {
                // The reason lists every required parameter key that collectScannerParameters did
                // not return, one "  - key" line each.
                false to "Missing parameters:\n" + scanner.parameters.filter {
                    it.value.required
                }.keys.filterNot {
                    it in scannerParameters.keys
                }.joinToString("\n") {
                    "  - $it"
                }
            }

            scanner.name in enableOnly ||
                    abbreviations?.any { it in enableOnly } == true -> true to "Enabled explicitly"

            scanner.name in disable ||
                    abbreviations?.any { it in disable } == true -> false to "Disabled explicitly"

            // These three scanners stay off unless they are named or abbreviated in enable/only.
            scanner is ScannerDockerScout ||
                    scanner is ScannerJfrogXray ||
                    scanner is ScannerSnykOss -> false to "Disabled by default"

            // With a non-empty only list, any scanner that was not matched above is switched off.
            only.isNotEmpty() -> false to "Not on the 'only' list"

            else -> true to "Enabled by default"
        }
    }

    val enabledScanners = scannerStatus.filterValues {
        it.first
    }.keys

    terminal.println(bold("Available scanners:"))
    terminal.println(table {
        header {
            style = bold.style
            row(
                "Scanner",
                "Images",
                "Code",
                "Status",
                "Reason",
                "Supported Abbreviations"
            )
        }
        body {
            availableScanners.forEach { (scanner, abbreviations) ->
                row {
                    cell(scanner.name)
                    cell(
                        if (scanner.supportedTargets.contains(CONTAINER_IMAGE))
                            green("Yes")
                        else gray("No")
                    )
                    cell(
                        if (scanner.supportedTargets.contains(DIRECTORY))
                            green("Yes")
                        else gray("No")
                    )
                    // Every scanner key is in scannerStatus because it was built from the same
                    // availableScanners keys, so the !! here cannot fail.
                    scannerStatus[scanner]!!.let { (enabled, reason) ->
                        cell(
                            if (enabled) green("Enabled")
                            else yellow("Disabled")
                        )
                        cell(
                            (if (enabled) green else yellow)(reason)
                        )
                    }
                    cell(grid {
                        row {
                            abbreviations.forEach {
                                cell(
                                    if (abbrCounts[it]!! > 1)
                                        brightYellow("$it*")
                                    else it
                                )
                            }
                        }
                    })
                }
            }
        }
    })
    if (abbrCounts.any { it.value > 1 }) {
        terminal.println(
            brightYellow("* - Please note that scanner abbreviations may include multiple scanners\n")
        )
    }

    // Each --from-file path is read as a list of image names, and these are appended after the
    // images given on the command line.
    val imagesFromFile = fromFile?.map {
        ConfigFile.readImagesFromFile(it.absolutePath)
    }?.flatten().orEmpty()

    val combinedImages = image + imagesFromFile

    // Shown when more than one item is given but no project name is set, because without --name
    // nothing is stored as project metadata.
    if (code.size + combinedImages.size > 1 && name == null)
        terminal.println(
            yellow(
                "Multiple items will be scanned. " +
                        "If you want to save them as components of a project, " +
                        "please set project name and version (parameters '--name' and '--version')"
            )
        )

    val imageScanners = enabledScanners.filter {
        it.supports(CONTAINER_IMAGE)
    }
    val codeScanners = enabledScanners.filter {
        it.supports(DIRECTORY)
    }

    // One mutex for the whole run, handed to every ScannerRunTask across all targets.
    val storageMutex = Mutex()

    // Image names are de-duplicated case-insensitively, keeping the first spelling. Code
    // directories are de-duplicated as File values before they are turned into normalized absolute
    // paths.
    val targets = combinedImages.distinctBy { it.lowercase() }
        .map {
            ScanTarget(
                target = it,
                type = CONTAINER_IMAGE
            )
        } + code.distinct().map {
        ScanTarget(
            target = it.normalize().absolutePath,
            type = DIRECTORY
        )
    }

    // Having no image and no code target is treated as a failure (exit 1), not as a no-op.
    if (targets.isEmpty()) {
        terminal.println(brightYellow("Nothing to scan (no targets)"))
        throw ProgramResult(1)
    }

    if (targets.any {
            it.type == DIRECTORY
        }) {
        terminal.println(
            (yellow + italic)(
                "Please note: to work properly, most scanners that support scanning code directories require code to be built and contain build artifacts, not just source code"
            )
        )
    }

    terminal.println("Targets:")
    terminal.println(table {
        header {
            style = bold.style
            row {
                cells("Targets", "Type")
            }
        }
        body {
            // Targets are grouped by type, so the table shows one row per type with a nested grid
            // of target strings.
            targets.groupBy {
                it.type
            }.forEach { (targetType, targets) ->
                row {
                    cell(grid {
                        targets.forEach {
                            row {
                                cell(it.target)
                            }
                        }
                    })
                    cell(
                        targetType?.display() ?: (bold + red)("Unknown")
                    )
                }
            }
        }
    })
    if (combinedImages.isNotEmpty()) {
        if (!dontPull) {
            // The progress bar context is a String holding the name of the image currently being
            // pulled. It starts as the first image, and the total is the number of images.
            val progressBarContext = progressBarContextLayout<String> {
                text("current")
                text { context }
                text("pulled")
                completed()
                text("progress")
                percentage()
                text("spinner")
                spinner(Spinner.Lines())
            }
            val progressBar =
                progressBarContext.animateOnThread(
                    terminal,
                    context = combinedImages.first(),
                    total = combinedImages.size.toLong(),
                    maker = CalbevikCli.Scan.VerticalProgressBarMaker
                )

            // Drives the progress animation in its own coroutine while the pulls run.
            scope.launch {
                executeProgress(progressBar)
            }

            // Starts one pull per image, all at once. Scanning only begins after awaitAll returns,
            // so every image is pulled before any scan starts.
            val pullImageJobs = combinedImages.map {
                scope.async {
                    pullImageJob(
                        progressBar,
                        it,
                        this@runScan
                    )
                }
            }

            terminal.println(
                gray("Awaiting ${pullImageJobs.size} pulls to finish...")
            )

            pullImageJobs.awaitAll()

            terminal.println(
                green("Image pull complete (${combinedImages.size} total)")
            )
        } else {
            terminal.println(
                yellow("Image pull skipped. This may cause scan issues")
            )
        }
    }

    // Yields a flat list of (reference, runs) pairs: one per fresh scanner task plus one per
    // reused previous scan.
    val scanResults = targets.flatMap { target ->
        val reference = when (target.type) {
            // The reference carries the resolved name and version, which are used for the cache
            // lookup and as the storage component key.
            CONTAINER_IMAGE -> resolveImageInfo(target.target)
            DIRECTORY -> resolveCodeInfo(File(target.target))
            else -> {
                terminal.println(
                    red("ERROR: Target type not supported: ${target.type}")
                )
                throw ProgramResult(1)
            }
        }

        // A cache lookup needs a resolved version. Without one, every enabled scanner runs again
        // for this target.
        val previousScans = if (ttlDuration == Duration.ZERO)
            emptyList()
        else if (reference.version == null) {
            terminal.println(
                yellow("Skipping previous scan check for '${target.target}' without a resolved version")
            )
            emptyList()
        } else {
            // Only the latest stored scans for this name/version that are newer than
            // cacheCutoffTime are kept. A null result from storage is treated as an empty list.
            sarifStorage.resolveLatestScans(
                name = reference.name,
                version = reference.version
            )?.filter {
                it.logInfo.timestamp > cacheCutoffTime
            }.orEmpty()
        }
        if (previousScans.isNotEmpty()) {
            terminal.println(
                green("Found (less than $ttl old) previous scan(s):")
            )
            terminal.println(
                table {
                    header {
                        style = bold.style
                        row {
                            cells(
                                "Scanner",
                                "Timestamp",
                                "Target",
                                "Resolved Name",
                                "Resolved Version",
                            )
                        }
                    }
                    body {
                        previousScans.forEach {
                            row {
                                cell(it.runInfo.scanner)
                                cell(it.logInfo.timestamp.display())
                                cell(target.target)
                                cell(it.logInfo.name)
                                cell(it.logInfo.version ?: "--")
                            }
                        }
                    }
                }
            )
        }
        val scanners = when (target.type) {
            CONTAINER_IMAGE -> imageScanners
            DIRECTORY -> codeScanners
            else -> {
                terminal.println(
                    red("ERROR: Target type not supported: ${target.type}")
                )
                throw ProgramResult(1)
            }
        }.filter {
            it.name !in previousScans.map { it.runInfo.scanner }
        }

        // Fresh scans for the remaining scanners, plus the reused recent results
        scanners.map {
            // Each task is invoked with its own async scope. awaitAll blocks this target until
            // every one of its scanners has finished.
            scope.async {
                ScannerRunTask(
                    scan = this@runScan,
                    reference = reference,
                    scanner = it,
                    target = target,
                    scannerParameters = scannerParameters,
                    storageMutex = storageMutex
                )(this)
            }
        }.awaitAll() + previousScans.map {
            // A reused scan is wrapped in a one-element set so it has the same shape as the fresh
            // results.
            reference to setOf(it.run)
        }
    }

    // Groups the run sets by reference. Targets that resolve to an equal reference therefore share
    // one key and become a single component.
    val storedReferences = scanResults
        .groupBy(
            keySelector = {
                it.first
            },
            valueTransform = {
                it.second
            }
        )

    name?.let { projectName ->
        terminal.println(
            "Storing project metadata"
        )
        // Stores the project under --name with --version, listing each distinct resolved reference
        // as a component.
        sarifStorage.storeReport(
            projectName = projectName,
            projectVersion = version,
            components = storedReferences.keys
        )
    }

    // Null run sets are dropped before the check. Errors in any remaining run make the command
    // exit with code 1, after the results have already been stored.
    if (CommonUtils.hasErrors(
            storedReferences.values.flatten().filterNotNull().flatten()
        )
    ) {
        terminal.println(
            (brightRed + bold)(
                "There were errors during scanning"
            )
        )
        throw ProgramResult(1)
    }

    terminal.println(
        brightGreen("Done!")
    )
}
