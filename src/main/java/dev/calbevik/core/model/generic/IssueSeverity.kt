/*
 * Maps issue severities to and from CVSS scores. Each level stores the lowest score of its band,
 * so converting a level to a score and back returns the same level.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

/**
 * Severity for tool reports.
 */
@Serializable
enum class IssueSeverity(private val minCvssScore: Double) {
    NONE(0.0),          // 0
    LOW(0.1),           // 0.1 - 3.9
    MEDIUM(4.0),        // 4.0 - 6.9
    HIGH(7.0),          // 7.0 - 8.9
    CRITICAL(9.0);      // 9.0 - 10.0

    fun toCvssScore() = this.minCvssScore

    companion object {
        /**
         * Checks run from the top down, so 6.95 fails the first two tests and lands in MEDIUM.
         * Scores above 10.0 return null.
         */
        fun fromCvssScore(cvssScore: Double): IssueSeverity? {
            return when {
                cvssScore == 0.0 -> NONE
                cvssScore < 4.0 -> LOW
                cvssScore < 7.0 -> MEDIUM
                cvssScore < 9.0 -> HIGH
                cvssScore <= 10.0 -> CRITICAL
                else -> null
            }
        }
    }
}
