/*
 * Orders storage metadata records by logExtraInfo name through compareValues, which sorts a null
 * first.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.util.storage.model.StorageMetadataRecord

class StorageMetadataNameComparator : Comparator<StorageMetadataRecord> {
    override fun compare(a: StorageMetadataRecord, b: StorageMetadataRecord) = compareValues(
        a.logExtraInfo.name,
        b.logExtraInfo.name
    )
}
