/*
 * Orders storage metadata records ascending by logExtraInfo timestamp through compareValues, and a
 * null sorts first.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.util.storage.model.StorageMetadataRecord

class StorageMetadataTimestampComparator : Comparator<StorageMetadataRecord> {
    override fun compare(a: StorageMetadataRecord, b: StorageMetadataRecord) = compareValues(
        a.logExtraInfo.timestamp,
        b.logExtraInfo.timestamp
    )
}
