/*
 * Serializable package record pairing name, version, type and purl with its Coordinates locations.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

@Serializable
data class Package(
    val name: String,
    val version: String,
    val type: String,
    val locations: Collection<Coordinates>,
    val purl: String
)
