/*
 * Serializable value naming a component by id, with optional purl and fix versions.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

@Serializable
data class Component(
    val id: String,
    val purl: String? = null,
    val fixVersions: Set<String>? = null
)
