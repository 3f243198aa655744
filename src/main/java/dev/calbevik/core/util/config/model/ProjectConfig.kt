/*
 * Models a project's name, version and components for kotlinx serialization.
 */
package dev.calbevik.core.util.config.model

import kotlinx.serialization.Serializable

/**
 * Omitted suppress and scanners fields decode to null.
 */
@Serializable
data class ProjectConfig(
    val name: String,
    val version: String,
    val components: ProjectComponents,
    val suppress: Suppress? = null,
    val scanners: ScannerConfig? = null
)
