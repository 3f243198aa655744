package dev.calbevik.core.util.storage.model

import dev.calbevik.core.model.metadata.LogExtraInfo
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Run
import kotlinx.serialization.Serializable

/**
 * Keeps a SARIF run serialized together with its log and run extra info.
 */
@Serializable
data class ResolvedScanRecord(
    val logInfo: LogExtraInfo,
    val runInfo: RunExtraInfo,
    val run: Run
)
