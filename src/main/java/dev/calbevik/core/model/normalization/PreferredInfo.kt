/*
 * Holds scanner names plus an optional highest CVSS info and severity.
 */
package dev.calbevik.core.model.normalization

import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.IssueSeverity

data class PreferredInfo(val scannerNames: Collection<String>, val maxCvssInfo: CvssInfo?, val maxSeverity: IssueSeverity?)
