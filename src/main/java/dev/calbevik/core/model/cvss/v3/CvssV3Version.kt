package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** CVSS v3 minor version identifier. */
@Serializable
enum class CvssV3Version {
    /**
     * Identifiers cannot start with a digit, so _3_1 serializes as "3.1"; it is ordinal 0.
     */
    @SerialName("3.1") _3_1,
    @SerialName("3.0") _3_0,
}
