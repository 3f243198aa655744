/*
 * Orders metadata records by whether their components list is empty. False sorts before true, so
 * records with components come first.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.util.storage.model.StorageMetadataRecord

class StorageMetadataComponentsEmptyComparator : Comparator<StorageMetadataRecord> {
    override fun compare(a: StorageMetadataRecord, b: StorageMetadataRecord) = compareValues(
        a.logExtraInfo.components.isEmpty(),
        b.logExtraInfo.components.isEmpty()
    )
}
