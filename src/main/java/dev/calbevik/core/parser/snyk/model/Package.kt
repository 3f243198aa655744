package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * A binary package Snyk Container found in an image.
 */
@Serializable
data class Package(
    val name: String,
    val version: String,
)
