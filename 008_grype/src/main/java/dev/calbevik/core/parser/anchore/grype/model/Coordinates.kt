package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

/**
 * Координаты файла пакета.
 */
@Serializable
public data class Coordinates(
    /** Путь к файлу. */
    public val path: String,
)
