/*
 * Reads each file on the IO dispatcher and parses it into issues. It then normalizes the issues
 * from all files together and returns them paired with each file's own parse.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.util.autoparser.AutoParser
import dev.calbevik.core.util.logging.MemoryLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

/**
 * Automatically parse the given Files and normalize the resulting report
 */
public suspend fun CliFunctions.autoParseAndNormalize(
    paths: Collection<File>,
    normalizeBy: CliFunctions.NormalizeBy,
    preferredScanners: Collection<String>
): Pair<Collection<Issue>, Map<File, Collection<Issue>>> = withContext(Dispatchers.IO) {
    val originalReports = paths.associateWith {
        val memoryLogger = MemoryLogger()
        val autoparser = AutoParser(memoryLogger)

        logger.info { "Parsing: '$it'" }
        autoparser.autoParseToGeneric(it.readBytes())
    }

    // All files' issues are flattened into one list, so normalization works across files, while
    // the map keeps each file's unnormalized issues.
    normalizeReport(originalReports.values.flatten(), normalizeBy, preferredScanners) to originalReports
}
