/*
 * Sole version value; its serial name "4.0" can't be an identifier.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CvssV40Version {
    @SerialName("4.0") _4_0,
}
