/*
 * Runs one scanner on one target for a component reference and stores clean results. invoke calls
 * CliFunctions.scanRetrying with the retry count from the scan options, prints any thrown failure
 * instead of rethrowing, then prints errors found in the returned runs. Error-free runs are stored
 * under a mutex shared with other tasks.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.scanner.Scanner
import dev.calbevik.core.scanner.docker.scout.ScannerDockerScout
import dev.calbevik.core.scanner.jfrog.xray.ScannerJfrogXray
import dev.calbevik.core.scanner.snyk.oss.ScannerSnykOss
import dev.calbevik.core.util.CommonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScannerRunTask(
    private val scan: CalbevikCli.Scan,
    private val reference: ComponentReference,
    private val scanner: Scanner,
    private val target: ScanTarget,
    private val scannerParameters: Map<String, String>,
    private val storageMutex:  Mutex
){
    suspend operator fun invoke(
        scope: CoroutineScope
    ): Pair<ComponentReference, Collection<Run>?> {
        // runCatching turns a scanner exception into a failed result, so a failing scan yields
        // null rather than propagating.
        val taskResult = runCatching {
            // Only keys the scanner declares pass; given a and b with only a declared, just a is
            // sent.
            val filteredParameters = scannerParameters.filter { scanner.parameters.keys.contains(it.key) }
            // Xray and Docker Scout always run docker based; Snyk OSS does only when the scan's
            // snykOssContainer flag is off.
            CliFunctions.scanRetrying(
                scanner = scanner,
                target = target,
                parameters = filteredParameters,
                dockerBased = (scanner is ScannerJfrogXray)
                        || (scanner is ScannerDockerScout)
                        || (scanner is ScannerSnykOss && !scan.snykOssContainer),
                useBindDirectory = false,
                retries = scan.retries
            )
        }

        taskResult.exceptionOrNull()?.let {
            scan.terminal.println((TextColors.brightRed + TextStyles.bold)(
                "Scanner failure: '${scanner.name}' with target '${target}': ${it.message ?: "<unknown error>"} "
            ))
        }

        val scanResult: Collection<Run>? = taskResult.getOrNull()

        if (scanResult != null) {
            CliFunctions.printAnyErrors(scanResult)
            if (!CommonUtils.hasErrors(scanResult)) {
                scan.terminal.println(buildString {
                    append("Storing a '${scanner.name}' scan result for '${target.target}' ")
                    append("('${reference.name}' version ")
                    val version = reference.version ?: (TextColors.yellow + TextStyles.italic)("<unknown, will use timestamp instead>")
                    append("'${version}'")
                    if (reference.aliases.isNotEmpty()) {
                        append(" ref: ${reference.aliases.joinToString{"'${it}'"}}")
                    }
                    append(")")

                })

                // Store the report while holding the shared storage lock
                runBlocking {
                    // Holding the shared lock keeps tasks using this mutex from writing to storage
                    // together; runBlocking blocks the thread until the write ends.
                    storageMutex.withLock {
                        CliFunctions.sarifStorage.storeReport(
                            reference.name,
                            reference.version,
                            reference.aliases,
                            sarifRuns = scanResult,
                        )
                    }
                }
            }
        }

        // Runs are returned even when errors prevented storage; the second value is null only when
        // the scan threw.
        return reference to scanResult
    }
}
