/*
 * Takes every run artifact whose roles include result file, decompresses it, parses it into issues
 * and concatenates the lists, all on the IO dispatcher.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.ArtifactRoles
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.util.autoparser.AutoParser
import dev.calbevik.core.util.compress.Extensions
import dev.calbevik.core.util.logging.MemoryLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Find all possible scan results and autoparse them
 */
public suspend fun CliFunctions.autoParseRun(run: Run, runExtraInfo: RunExtraInfo? = null): List<Issue> = withContext(Dispatchers.IO) {
    // Both artifacts and roles are asserted non-null, so a run lacking either throws instead of
    // yielding an empty list.
    run.artifacts!!.filter { it.roles!!.contains(ArtifactRoles.RESULT_FILE) }.flatMap { artifact ->
        val memoryLogger = MemoryLogger()
        val autoparser = AutoParser(memoryLogger)

        // A caller-supplied value wins; otherwise it comes from the run's property bag.
        val extraInfo = runExtraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)
        autoparser.autoParseToGeneric(with(Extensions) { artifact.decompress() }, extraInfo)
    }
}
