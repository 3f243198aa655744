/*
 * Baseline comparison states for a result, serialized as the lowercase names given by each
 * SerialName.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResultBaselineState {
    @SerialName("new") NEW,
    @SerialName("unchanged") UNCHANGED,
    @SerialName("updated") UPDATED,
    @SerialName("absent") ABSENT,
}
