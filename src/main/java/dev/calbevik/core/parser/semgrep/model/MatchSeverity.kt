/*
 * Maps each serialized match severity onto the generic issue severity scale, with several labels
 * sharing one level.
 */
package dev.calbevik.core.parser.semgrep.model

import dev.calbevik.core.model.generic.IssueSeverity
import kotlinx.serialization.Serializable

@Serializable
enum class MatchSeverity(val generic: IssueSeverity?) {
    ERROR(IssueSeverity.HIGH),
    WARNING(IssueSeverity.MEDIUM),
    /**
     * EXPERIMENT and INVENTORY carry no generic level; callers get null.
     */
    EXPERIMENT(null),
    INVENTORY(null),
    CRITICAL(IssueSeverity.CRITICAL),
    HIGH(IssueSeverity.HIGH),
    MEDIUM(IssueSeverity.MEDIUM),
    LOW(IssueSeverity.LOW),
    INFO(IssueSeverity.LOW)
}
