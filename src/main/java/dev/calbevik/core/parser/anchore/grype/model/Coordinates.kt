package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

/**
 * Coordinates of a package file.
 */
@Serializable
public data class Coordinates(
    /** Path of the file. */
    public val path: String,
)
