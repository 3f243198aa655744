package dev.calbevik.core.model

/**
 * The captured output streams of a run; null when a stream had no output.
 */
interface RunLog {
    val stdErr: ByteArray?
    val stdOut: ByteArray?
}
