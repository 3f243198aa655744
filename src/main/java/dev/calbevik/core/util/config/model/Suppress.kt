/*
 * Serializable configuration model with four string-keyed maps of optional SuppressInfo; any map
 * missing from the input decodes as empty.
 */
package dev.calbevik.core.util.config.model

import kotlinx.serialization.Serializable

/**
 * Map values are nullable, so a key can be listed without any SuppressInfo attached.
 */
@Serializable
data class Suppress(
    val identifier: Map<String, SuppressInfo?> = emptyMap(),
    val component: Map<String, SuppressInfo?> = emptyMap(),
    val endpoint: Map<String, SuppressInfo?> = emptyMap(),
    val location: Map<String, SuppressInfo?> = emptyMap(),
)
