/*
 * Parses a resolved scan record's run, attaching the record's name and version to entries that
 * lack projects.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.util.Extensions.display
import dev.calbevik.core.util.storage.model.ResolvedScanRecord

internal suspend fun autoParseRecordIssues(
    record: ResolvedScanRecord
) = CliFunctions.autoParseRun(record.run)
    .map {
        // A null projects set becomes one reference; a missing version falls back to the displayed
        // timestamp.
        it.copy(
            projects = it.projects
                    ?: setOf(
                        ComponentReference.create(
                            name = record.logInfo.name,
                            version = record.logInfo.version ?: record.logInfo.timestamp.display()
                        )
                    )
        )
    }
