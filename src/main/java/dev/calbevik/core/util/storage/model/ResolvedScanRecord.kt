/*
 * A serializable bundle of a run with its component log info and run info, from which
 * displayBestAlias builds a label.
 */
package dev.calbevik.core.util.storage.model

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Run
import kotlinx.serialization.Serializable

@Serializable
data class ResolvedScanRecord(
    val logInfo: ComponentReference.LogExtraInfo,
    val runInfo: RunExtraInfo,
    val run: Run
)
