package dev.calbevik.core.util.config.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so entries with missing keys still deserialize.
 */
@Serializable
data class SuppressInfo(
    val reason: String? = null,
    /** Moment after which the suppression expires, serialized as an ISO-8601 string. */
    val expires: Instant? = null,
    val line: Int? = null
)
