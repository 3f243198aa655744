/*
 * Runs the Snyk open-source scanner in containers over a source directory, once per selected build
 * file. BomScanner finds build files grouped by build type, and each group is narrowed: Gradle
 * groups holding a listed build-script name keep only those files, unsupported types are dropped.
 * Each remaining file gets one ScannerSnykOss call on the IO dispatcher, and the resulting Runs
 * are collected in order.
 */
package dev.calbevik.guesswork

import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.ScanRunner
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.BuildType
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.scanner.snyk.oss.ScannerSnykOss
import dev.calbevik.core.util.platform.OperatingSystem
import dev.calbevik.core.util.platform.PlatformUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SnykOssRunner(private val logger: KLogger = KotlinLogging.logger {}) : ScanRunner {

    private val scanner = ScannerSnykOss(logger)

    override suspend fun scan(
        target: ScanTarget,
        parameters: Map<String,Any?>,
        useProcess: Boolean,
        debug: Boolean
    ) = withContext(Dispatchers.IO) {

        // Each inner scan is also called with useProcess false, so only container mode is
        // supported here.
        require(!useProcess) { "SnykRunner is designed to run Snyk in containers only. For process-based execution, use ScannerSnykOss" }

        require(target.type == TargetType.DIRECTORY) { "SnykRunner is designed to target only source code directories" }

        val results = mutableListOf<Run>()

        logger.warn { "Running Calbevik Guesswork - this functionality is EXPERIMENTAL and UNSTABLE!" }
        val groups = with(BomScanner) { BomScanner.scan(target.target).groups() }
        for (scan in groups) {
            val type = scan.key
            var files = scan.value
            when (type) {
                BuildType.GRADLE -> {
                    // Matching is by exact string, so a path like app/build.gradle never equals a
                    // bare listed name and is dropped whenever a bare match exists.
                    if (files.any { it in BuildType.GRADLE.bomFileNames }) {
                        logger.debug { "Detected a GRADLE build script in the project root. Will only run gradle once for the entire project." }
                        files = files.filter { it in BuildType.GRADLE.bomFileNames }
                    } else {
                        if (files.size > 1) {
                            logger.debug { "Detected multiple GRADLE subprojects. Will run a scan for each." }
                        }
                    }
                }
                BuildType.JAVA, BuildType.NODE, BuildType.MAVEN, BuildType.PYTHON -> {}
                else -> {
                    logger.debug { "Skipping scan of build type: ${type.name}" }
                    // An empty list makes the inner loop below skip this group.
                    files = emptyList()
                }
            }
            for(file in files) {
                // On Windows, backslashes become forward slashes, so sub\pom.xml is passed as
                // sub/pom.xml.
                val path = if (PlatformUtils.currentOs == OperatingSystem.WINDOWS) file.replace("\\", "/") else file
                logger.info { "Running ${scanner.name} scanner $type image against path $path" }
                // plus builds a new map each time, so the caller's parameters stay unchanged and
                // every call carries its own FILE.
                results.add(scanner.scan(target, parameters.plus("BUILD_TYPE" to type).plus("FILE" to path), false, debug))
            }
        }
        return@withContext results
    }

}
