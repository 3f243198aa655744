/*
 * Orders storage metadata records ascending by logExtraInfo version through compareValues, which
 * sorts a null first.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.util.storage.model.StorageMetadataRecord

class StorageMetadataVersionComparator : Comparator<StorageMetadataRecord> {
    override fun compare(a: StorageMetadataRecord, b: StorageMetadataRecord) = compareValues(
        a.logExtraInfo.version,
        b.logExtraInfo.version
    )
}
