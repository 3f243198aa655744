/*
 * Bundles log component info, a set of run details and a success flag into one serializable
 * record.
 */
package dev.calbevik.core.util.storage.model

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.metadata.RunExtraInfo
import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates the serializer, so the LogExtraInfo and RunExtraInfo types must
 * also be serializable.
 */
@Serializable
data class StorageMetadataRecord(
    val logExtraInfo: ComponentReference.LogExtraInfo,
    val runExtraInfo: Set<RunExtraInfo>,
    val isSuccessful: Boolean
)
