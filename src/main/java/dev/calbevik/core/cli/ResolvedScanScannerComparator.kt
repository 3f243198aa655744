/*
 * Orders resolved scan records by uppercased scanner name, and compareValues puts a null scanner
 * first.
 */
package dev.calbevik.core.cli

import dev.calbevik.core.util.storage.model.ResolvedScanRecord

class ResolvedScanScannerComparator : Comparator<ResolvedScanRecord> {
    override fun compare(a: ResolvedScanRecord, b: ResolvedScanRecord) = compareValues(
        a.runInfo.scanner?.uppercase(),
        b.runInfo.scanner?.uppercase()
    )
}
