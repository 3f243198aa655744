/*
 * Serializable labels that an issue can carry, each paired with human-readable text explaining it.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

@Serializable
enum class IssueFlag(val description: String) {
    DISPUTED("At least one scanner marked the issue as disputed"),
    FIXABLE("Some or all components affected by this issue have a fix version available"),
    IGNORED("This issue is ignored"),
    REACHABLE("At least one scanner marked the issue as reachable"),
    TRANSITIVE("At least one scanner marked the issue as transitive"),
    NORMALIZED("The issue is a result of merging multiple issues into one (commonly duplicate detections by one or more scanners)"),
    PREFERRED_OVERRIDE("Preferred scanner data overrides data calculated across multiple scanners"),
}
