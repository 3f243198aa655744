/*
 * Helpers that pick the newest storage metadata records and build a readable label for a resolved
 * scan. Newest is judged by logExtraInfo timestamps. The label depends on the run's target type,
 * and falls back to versionDisplayString when no alias fits.
 */
package dev.calbevik.core.util.storage

import dev.calbevik.core.model.metadata.ComponentReference
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.display
import dev.calbevik.core.util.Extensions.isCommitId
import dev.calbevik.core.util.storage.model.ResolvedScanRecord
import dev.calbevik.core.util.storage.model.StorageMetadataRecord

object Extensions {

    // Keeps the most recent record for each case-insensitive (name, version) pair
    fun Collection<StorageMetadataRecord>.uniqueLatestVersions(): Collection<StorageMetadataRecord> =
        this
            .groupBy { it.logExtraInfo.name.lowercase() to it.logExtraInfo.version?.lowercase() }
            .values
            .map { records -> records.maxBy { it.logExtraInfo.timestamp } }

    /**
     * Returns the (key, record) pair with the largest timestamp, or null for an empty map.
     */
    fun Map<String, StorageMetadataRecord>.latestOrNull() =
        this.maxByOrNull { it.value.logExtraInfo.timestamp }?.toPair()

    fun ResolvedScanRecord.displayBestAlias() = when (this.runInfo.target?.type) {
        // Prefer a tag over a digest reference
        TargetType.CONTAINER_IMAGE -> {
            // With no aliases, the label is built as name@sha256:version. Otherwise it is the
            // first alias without "@sha256:", or the first alias if every alias is a digest.
            if (this.logInfo.aliases.isEmpty()) "${this.logInfo.name}@sha256:${this.logInfo.version ?: TODO("Image without version")}"
            else this.logInfo.aliases.filterNot { it.contains("@sha256:") }.run { this.takeIf { isNotEmpty() }?.first() ?: this@displayBestAlias.logInfo.aliases.first() }
        }
        // Prefer an alias that isn't pinned to a commit id
        TargetType.DIRECTORY -> when (this.logInfo.aliases.size) {
            1 -> this.logInfo.aliases.first()
            in (2..Int.MAX_VALUE) -> this.logInfo.aliases.filterNot { it.substringAfterLast("@").isCommitId() }.firstOrNull() ?: this.logInfo.aliases.first()
            else -> this.logInfo.versionDisplayString()
        }
        else -> this.logInfo.aliases.firstOrNull() ?: this.logInfo.versionDisplayString()
    }

    /**
     * Uses the displayed timestamp in place of a null version.
     */
    fun ComponentReference.LogExtraInfo.versionDisplayString() = CommonUtils.toAliasString(name, (version ?: timestamp.display()))
}
