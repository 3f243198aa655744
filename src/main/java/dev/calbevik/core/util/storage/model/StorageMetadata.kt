/*
 * Links a scan id to its component log info and an optional default-run flag.
 */
package dev.calbevik.core.util.storage.model

import dev.calbevik.core.model.metadata.ComponentReference

data class StorageMetadata(
    val scanId: String,
    val logExtraInfo: ComponentReference.LogExtraInfo,
    val isDefaultRun: Boolean? = null
)
