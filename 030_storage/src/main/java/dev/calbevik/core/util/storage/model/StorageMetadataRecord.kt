package dev.calbevik.core.util.storage.model

import dev.calbevik.core.model.metadata.LogExtraInfo
import dev.calbevik.core.model.metadata.RunExtraInfo
import kotlinx.serialization.Serializable

/**
 * runExtraInfo is a Set, so equal entries are kept only once.
 */
@Serializable
data class StorageMetadataRecord(
    val logExtraInfo: LogExtraInfo,
    val runExtraInfo: Set<RunExtraInfo>,
    val isSuccessful: Boolean
)
