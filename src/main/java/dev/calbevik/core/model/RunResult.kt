package dev.calbevik.core.model

/**
 * The output of a finished run together with its exit code.
 */
interface RunResult : RunLog {
    val exitCode: Int
}
