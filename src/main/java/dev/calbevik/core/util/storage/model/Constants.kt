/*
 * Holds a shared empty map of metadata records keyed by string.
 */
package dev.calbevik.core.util.storage.model

object Constants {
    val METADATA_EMPTY = mapOf<String, StorageMetadataRecord>()
}
