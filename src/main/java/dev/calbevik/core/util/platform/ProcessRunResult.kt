/*
 * Holds a process's exit code and raw stderr and stdout bytes as a serializable RunResult. It
 * overrides equality and hashing so that results with equal byte contents compare and hash alike.
 */
package dev.calbevik.core.util.platform

import dev.calbevik.core.model.RunResult
import kotlinx.serialization.Serializable

@Serializable public data class ProcessRunResult(
    override val exitCode: Int,
    override val stdErr: ByteArray?,
    override val stdOut: ByteArray?,
) : RunResult {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProcessRunResult

        if (exitCode != other.exitCode) return false
        if (!stdErr.contentEquals(other.stdErr)) return false
        if (!stdOut.contentEquals(other.stdOut)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exitCode
        // A null stream adds 0, so two results with null streams hash alike, matching the
        // null-tolerant contentEquals checks above.
        result = 31 * result + (stdErr?.contentHashCode() ?: 0)
        result = 31 * result + (stdOut?.contentHashCode() ?: 0)
        return result
    }
}
