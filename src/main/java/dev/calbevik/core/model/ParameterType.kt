package dev.calbevik.core.model

/**
 * How a scanner parameter reaches the scanner.
 */
enum class ParameterType {
    COMMAND_LINE,
    ENVIRONMENT,
    INTERNAL,
}
