/*
 * Serializable holder for a project's image, endpoint and artifact names, plus a nested code map.
 */
package dev.calbevik.core.util.config.model

import kotlinx.serialization.Serializable

/**
 * Every field has an empty default, so decoded input may omit any of them.
 */
@Serializable
data class ProjectComponents(
    val image: Collection<String> = emptySet(),
    val endpoint: Collection<String> = emptySet(),
    val artifact: Collection<String> = emptySet(),
    val code: Map<String, Map<String, String>> = emptyMap(),
)
