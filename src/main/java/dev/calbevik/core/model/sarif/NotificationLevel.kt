/*
 * Notification levels mapped from lowercase strings; printAnyErrors shows only ERROR
 * notifications.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NotificationLevel {
    @SerialName("none") NONE,
    @SerialName("note") NOTE,
    @SerialName("warning") WARNING,
    @SerialName("error") ERROR,
}
