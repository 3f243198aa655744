/*
 * Serializable categories of issue, split into component and code findings.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

@Serializable
enum class IssueType {
    COMPONENT_VULNERABILITY,
    CODE_VULNERABILITY,
    CODE_QUALITY,
    CODE_STYLE,
}
