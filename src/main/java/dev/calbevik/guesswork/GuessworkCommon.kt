package dev.calbevik.guesswork

import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.guesswork.utils.AdjustedPath
import dev.calbevik.guesswork.utils.AdjustedPathResult
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class GuessworkCommon(private val logger: KLogger = KotlinLogging.logger {}) {
    companion object {

        private val pathResolvableTargetTypes = listOf(TargetType.DIRECTORY, TargetType.BINARY_ARTIFACT)
    }

    val adjustedPath = AdjustedPath(logger)

    /**
     * @param path the file path to be resolved relative to [RunExtraInfo.target] or [RunExtraInfo.basePath] paths
     * @param extraInfo (optional) [RunExtraInfo] representing the [ScanTarget]; if not provided, no path will be resolved
     */
    fun attemptRelativePath(path: String, extraInfo: RunExtraInfo?): String {
        val processedPath = adjustedPath.of(path)

        // Without an explicit base path, only some target types can serve as a base
        if (extraInfo?.basePath == null && extraInfo?.target?.type !in pathResolvableTargetTypes) {
            return processedPath.adjustedPath
        }

        // An explicit basePath takes precedence over the target's own path; a null extraInfo has
        // already returned above.
        val basePath = extraInfo?.basePath ?: extraInfo?.target?.target
            ?: return processedPath.adjustedPath

        return attemptRelativePath(path, basePath)
    }

    fun attemptRelativePath(path: String, basePath: String): String {
        val processedPath = adjustedPath.of(path)
        // Segments are absent when no separator could be detected; the path then comes back only
        // prefix-stripped.
        val pathSegments = processedPath.segments
            ?: return processedPath.adjustedPath

        val processedBase = adjustedPath.of(basePath)
        val baseSegs = processedBase.segments
            ?: return processedPath.adjustedPath

        if (processedPath.separator != processedBase.separator) {
            logger.warn { "Unexpected scenario: resolving file paths with different path separators: basePath: '$basePath', path: '$path'" }
        }

        // Same path; no need to get relative
        if (processedPath.adjustedPath contentEquals processedBase.adjustedPath) {
            // Path & base are the same; we get last non-empty segment
            if (pathSegments.isNotEmpty()) {
                return pathSegments.last()
            }
            // Path & base are pointing to the root directory; we get last
            if (baseSegs.isNotEmpty()) {
                return baseSegs.last()
            }

            logger.warn { "Returning a dot path" }
            return "."
        }

        // Segments are joined with '/' whatever the original separator, so Windows and POSIX
        // inputs compare alike.
        val joinedPath = pathSegments.joinToString("/")

        // Attempt to find relative path from basePath
        for (baseOffset in baseSegs.indices) {
            val baseSegments = baseSegs.drop(baseOffset).joinToString("/", postfix = "/")
            if (joinedPath.startsWith(baseSegments)) {
                val res = joinedPath.drop(baseSegments.length)

                if (res.isNotBlank()) {
                    return res
                }

                logger.warn { "Got an empty relative path between '$basePath' and '$path'" }
                // Path & base are the same; we get last non-empty segment
                if (pathSegments.isNotEmpty()) {
                    return pathSegments.last()
                }
                // Path & base are pointing to the root directory; we get last
                if (baseSegs.isNotEmpty()) {
                    return baseSegs.last()
                }

                logger.warn { "Returning a dot path" }
                return "."
            }
        }

        // Absolute Windows paths keep their drive letter
        if (processedPath.isAbsolute == true && processedPath.isWindows == true) {
            return processedPath.adjustedPath
        }

        return pathSegments.joinToString("/")
    }
}
