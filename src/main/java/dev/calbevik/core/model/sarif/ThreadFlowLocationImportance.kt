package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each constant is read and written as the lowercase string in its SerialName, not as the Kotlin
 * constant name.
 */
@Serializable
public enum class ThreadFlowLocationImportance {
    /** The point in the thread flow is important and should be emphasized. */
    @SerialName("important") IMPORTANT,

    /** The point in the thread flow is essential to understanding the diagnostic. */
    @SerialName("essential") ESSENTIAL,

    /** The point in the thread flow isn't important and could be deemphasized. */
    @SerialName("unimportant") UNIMPORTANT,
}
