/*
 * Runs one scanner against one target for a component and returns its runs. A thrown failure is
 * printed and becomes null instead of being rethrown. Error-free results are stored under a shared
 * mutex.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles

import dev.calbevik.core.model.metadata.ComponentInfo
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.scanner.Scanner
import dev.calbevik.core.scanner.docker.scout.ScannerDockerScout
import dev.calbevik.core.scanner.jfrog.xray.ScannerJfrogXray
import dev.calbevik.core.scanner.snyk.oss.ScannerSnykOss
import dev.calbevik.core.util.CommonUtils

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun scanComponent(
    scan: CalbevikCli.Scan,
    scanner: Scanner,
    target: ScanTarget,
    scannerParameters: Map<String, String>,
    componentInfo: ComponentInfo,
    storageMutex: Mutex,
): Collection<Run>? {
    // Keeps only the keys the scanner declares. For example, passing {a, b} when {b, c} is
    // declared keeps just b.
    val scannerParametersFiltered = scannerParameters.filter { it.key in scanner.parameters.keys }

    val runs = runCatching {
        // The fourth argument is true for Xray and Docker Scout, and for Snyk OSS unless
        // snykOssContainer is set.
        CliFunctions.scanRetrying(
            scanner,
            target,
            scannerParametersFiltered,
            scanner is ScannerJfrogXray || scanner is ScannerDockerScout || (scanner is ScannerSnykOss && !scan.snykOssContainer),
            false,
            scan.retries
        )
    }.onFailure {
        scan.terminal.println(
            (TextColors.brightRed + TextStyles.bold)(
                "Scanner failure: '${scanner.name}' with target '$target': ${
                    it.message ?: "<unknown error>"
                } "
            )
        )
    }.getOrNull()

    runs?.also {
        CliFunctions.printAnyErrors(runs)

        // Storage is skipped if any run has errors, but the runs are still returned.
        if (!CommonUtils.hasErrors(it)) {

            scan.terminal.println(
                StringBuilder().apply {
                    append("Storing a '${scanner.name}' scan result for '${target.target}' ")
                    // A missing version is only flagged in this message, and storeReport still
                    // receives the null.
                    append("('${componentInfo.name}' version '${
                        componentInfo.version
                            ?: (TextColors.yellow + TextStyles.italic)("<unknown, will use timestamp instead>")
                    }'")

                    if (componentInfo.aliases.isNotEmpty()) {
                        append(" ref: ${componentInfo.aliases.joinToString { "'$it'" }}")
                    }

                    append(")")
                }.toString()
            )

            // runBlocking blocks the calling thread until the lock is taken and the store
            // finishes. The mutex keeps concurrent callers from storing at the same time.
            runBlocking {
                storageMutex.withLock {
                    CliFunctions.sarifStorage.storeReport(
                        componentInfo.name,
                        componentInfo.version,
                        componentInfo.aliases,
                        emptySet(),
                        it
                    )
                }
            }

        }
    }

    // Null means the scan threw, while a non-null result may still contain errors.
    return runs
}
