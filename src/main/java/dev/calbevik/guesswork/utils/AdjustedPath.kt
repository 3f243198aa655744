/*
 * Normalises a path string into an AdjustedPathResult: it strips known location prefixes, picks a
 * separator, splits the path into segments and rebuilds it with one separator, setting absolute
 * and Windows flags along the way. detectPathSeparator runs once on the raw input and again after
 * prefix removal, and the second result wins unless the caller passes an explicit separator. The
 * logger only records debug notes and warnings about ambiguous input.
 */
package dev.calbevik.guesswork.utils

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.text.Regex

class AdjustedPath(private val logger: KLogger = KotlinLogging.logger {}) {
    companion object {
        private const val PATH_SEPARATOR_POSIX = '/'
        private const val PATH_SEPARATOR_WINDOWS = '\\'

        private val startsWithWindowsDriveLetter = Regex("^[A-Za-z]:.*")

        /**
         * Maps each prefix to whether it marks a Windows path. Prefixes are matched
         * case-insensitively in map order against the shrinking string, so more than one can be
         * removed in sequence.
         */
        private val removableLocationPrefix = mapOf(
            "fs://" to false,
            "file://" to false,
            "\\\\?\\" to true,
            "\\\\.\\" to true,
        )
        private val pathTraversals = listOf("..", ".")
    }

    // The rules are tried in order, and the first match wins. For example, "/C:\dir" has one
    // leading '/' plus backslashes, so it yields '\'. "C:/x\y" mixes separators but has '/' after
    // the drive letter, so it yields '/'. Empty input, or input with no separator such as
    // "file.txt", yields null.
    fun detectPathSeparator(path: String): Char? {
        if (path.isEmpty()) return null

        val wintelSeparatorCount: Int = path.count { it == PATH_SEPARATOR_WINDOWS }
        val posixSeparatorCount: Int = path.count { it == PATH_SEPARATOR_POSIX }

        return if (wintelSeparatorCount > 0 && posixSeparatorCount == 0) {
            PATH_SEPARATOR_WINDOWS
        } else if (wintelSeparatorCount == 0 && posixSeparatorCount > 0) {
            PATH_SEPARATOR_POSIX
        } else if (path.startsWith(PATH_SEPARATOR_POSIX) && wintelSeparatorCount > 0 && posixSeparatorCount == 1) {
            // A single leading POSIX separator in front of a Windows path
            PATH_SEPARATOR_WINDOWS
        } else if (path.matches(startsWithWindowsDriveLetter) && path.length > 2 && (path[2] == PATH_SEPARATOR_WINDOWS || path[2] == PATH_SEPARATOR_POSIX)) {
            // We make a check for Windows paths with Posix separator
            path[2]
        } else if (path.endsWith(PATH_SEPARATOR_POSIX) || path.endsWith(PATH_SEPARATOR_WINDOWS)) {
            // If it ends with separator, rely on the end it uses
            path.last()
        } else if (path.startsWith(PATH_SEPARATOR_POSIX) || path.startsWith(PATH_SEPARATOR_WINDOWS)) {
            // If it starts with separator, rely on the start it uses
            path.first()
        } else {
            logger.warn { "Could not determine a file path separator for path '$path'" }
            null
        }
    }

    /**
     * @param path any path
     * @param separator explicit separator to be used, or auto-detect if null
     */
    fun of(path: String, separator: Char? = null): AdjustedPathResult {
        var adjustedPath = path
        var isWindows: Boolean? = null
        // This raw-path result and any separator implied by a prefix only feed the debug logs; the
        // rescan of the stripped path below replaces them.
        var detectedSeparator = detectPathSeparator(path)

        removableLocationPrefix.forEach { (prefix, prefixIsWindows) ->
            if (adjustedPath.startsWith(prefix, ignoreCase = true)) {
                adjustedPath = adjustedPath.drop(prefix.length)

                val prefixSeparator = if (prefixIsWindows) PATH_SEPARATOR_WINDOWS else PATH_SEPARATOR_POSIX
                isWindows = prefixIsWindows

                if (detectedSeparator != null && detectedSeparator != prefixSeparator) {
                    logger.debug { "Updating detected separator after removing prefix" }
                }
                detectedSeparator = prefixSeparator
            }
        }

        val adjustedSeparator = detectPathSeparator(adjustedPath)
        if (detectedSeparator != null && detectedSeparator != adjustedSeparator) {
            logger.debug { "Detected separator updated after rescanning the adjusted path" }
        }
        detectedSeparator = adjustedSeparator

        val finalSeparator: Char? = if (separator != null && separator != detectedSeparator) {
            logger.warn { "Overriding the detected separator '$detectedSeparator' with '$separator'" }
            separator
        } else {
            detectedSeparator
        }

        // With no separator, segments stay null; GuessworkCommon.attemptRelativePath then returns
        // the adjusted path unchanged.
        if (finalSeparator == null) {
            logger.warn { "Could not detect path segment separator for path ${displayPath(adjustedPath, path)}" }
            return AdjustedPathResult(adjustedPath)
        }

        if (isWindows == true && finalSeparator == PATH_SEPARATOR_POSIX || isWindows == false && finalSeparator == PATH_SEPARATOR_WINDOWS) {
            logger.warn { "Forcing isWindows = ${finalSeparator == PATH_SEPARATOR_WINDOWS} for separator '$separator'" }
        }

        // A drive letter also marks Windows: "C:/a/b" splits on '/' into ["C:","a","b"], and the
        // first segment matches. It is then re-split on both separators.
        var segments = filterPaths(adjustedPath.split(finalSeparator))
        isWindows = finalSeparator == PATH_SEPARATOR_WINDOWS ||
                if (segments.isNotEmpty()) segments.first().matches(startsWithWindowsDriveLetter) else false

        if (isWindows == true) {
            // Windows-like paths may contain reverse separators in addition to regular ones
            segments = filterPaths(adjustedPath.split(PATH_SEPARATOR_POSIX, PATH_SEPARATOR_WINDOWS))
        }

        // Windows paths also lose leading '/' here, so "/C:\dir" becomes "C:\dir" and counts as
        // absolute through its drive letter.
        adjustedPath = adjustedPath
            .dropLastWhile { it == finalSeparator }
        if (isWindows == true) {
            adjustedPath = adjustedPath
                .dropWhile { it == PATH_SEPARATOR_POSIX }
        }

        // Absoluteness is read before the rebuild, because filtering drops the leading empty
        // segment. POSIX paths then get their '/' back: "/a//b/" becomes "/a/b". Windows paths are
        // joined with '\': "C:/a/b" becomes "C:\a\b".
        val isAbsolute: Boolean = adjustedPath.startsWith(PATH_SEPARATOR_POSIX) || adjustedPath.matches(
            startsWithWindowsDriveLetter
        )

        val returnedSeparator = if (isWindows == true) PATH_SEPARATOR_WINDOWS else PATH_SEPARATOR_POSIX

        val reconstructedPath = segments.joinToString(returnedSeparator.toString())
        adjustedPath = if (isAbsolute && isWindows != true) {
            "${PATH_SEPARATOR_POSIX}$reconstructedPath"
        } else {
            reconstructedPath
        }

        return AdjustedPathResult(
            adjustedPath,
            segments,
            returnedSeparator,
            isAbsolute,
            isWindows
        )
    }

    // Produces log text: the adjusted path in quotes, followed by the original only when the two
    // differ.
    fun displayPath(adjustedPath: String, originalPath: String): String {
        return buildString {
            append("'$adjustedPath'")

            if (!(adjustedPath contentEquals originalPath)) {
                append(" (adjusted from '$originalPath')")
            }
        }
    }

    // Drops the empty strings left by leading, trailing or doubled separators, and drops every "."
    // and ".." segment.
    private fun filterPaths(paths: Collection<String>) = paths
        .filter { it.isNotEmpty() && it !in pathTraversals }
}
