package dev.calbevik.core.cli

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.ComponentInfo
import dev.calbevik.core.util.Extensions
import dev.calbevik.core.util.storage.model.ResolvedScanRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parse the run of the given record, assigning the record's project to issues that have none
 */
public suspend fun CliFunctions.autoParseRecord(record: ResolvedScanRecord): List<Issue> = withContext(Dispatchers.IO) {
    // When the record has no version, its displayed timestamp is used as the version.
    val projectInfo = ComponentInfo.create(
        record.logInfo.name,
        record.logInfo.version ?: with(Extensions) { record.logInfo.timestamp.display() }
    )
    // Issues that already name projects keep them; only issues with null projects get this
    // record's project.
    autoParseRun(record.run).map { issue ->
        issue.copy(projects = issue.projects ?: setOf(projectInfo))
    }
}
