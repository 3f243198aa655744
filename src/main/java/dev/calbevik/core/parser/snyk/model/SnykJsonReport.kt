package dev.calbevik.core.parser.snyk.model

/**
 * The parsed snyk report JSON file.
 */
internal sealed interface SnykJsonReport
