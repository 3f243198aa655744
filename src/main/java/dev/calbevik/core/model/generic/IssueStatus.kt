package dev.calbevik.core.model.generic

/**
 * Comparison status for tool issues
 */
enum class IssueStatus(val displayName: String) {
    /**
     * displayName holds the label shown to people; the constant name is the key used in code.
     */
    REMOVED("Removed"),
    NEW("New"),
    UNCHANGED("Unchanged"),
    CHANGED("Changed"),
    UNKNOWN("Unknown"),
}
