package dev.calbevik.core.util.storage

import dev.calbevik.core.util.storage.model.StorageMetadataRecord

object Extensions {

    /**
     * One record per name and version, the newest by timestamp; a null version forms its own
     * group.
     */
    fun Collection<StorageMetadataRecord>.uniqueLatestVersions(): Collection<StorageMetadataRecord> =
        groupBy {
            it.logExtraInfo.let { info ->
                // records are grouped by case-insensitive (name, version) pair
                info.name.lowercase() to info.version?.lowercase()
            }
        }.values.map { it.maxBy { rec -> rec.logExtraInfo.timestamp } }

    fun Map<String, StorageMetadataRecord>.latestOrNull(): Pair<String, StorageMetadataRecord>? {
        // Null on an empty map.
        return entries.maxByOrNull { it.value.logExtraInfo.timestamp }?.let {
            it.key to it.value
        }
    }

}
