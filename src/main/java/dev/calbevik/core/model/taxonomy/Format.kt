package dev.calbevik.core.model.taxonomy

/**
 * Format of captured content, kept as the artifact's source language.
 */
enum class Format {
    PLAINTEXT,
    JSON,
}
