/*
 * Serializable RunResult holding a container run's exit code, standard error, standard output and
 * per-key file contents, with equality and hashing over the stream arrays' contents.
 */
package dev.calbevik.core.util.container.model

import dev.calbevik.core.model.RunResult
import kotlinx.serialization.Serializable

@Serializable
data class ContainerRunResult(
    override val exitCode: Int,
    override val stdErr: ByteArray?,
    override val stdOut: ByteArray?,
    val fileContent: Map<String, Collection<Pair<String, ByteArray>>?>) : RunResult {

    // Byte arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ContainerRunResult

        if (exitCode != other.exitCode) return false
        // Kotlin's nullable contentEquals counts two null streams as equal and null against an
        // empty array as unequal.
        if (!stdErr.contentEquals(other.stdErr)) return false
        if (!stdOut.contentEquals(other.stdOut)) return false
        if (fileContent != other.fileContent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exitCode
        // A null stream hashes to 0, which stays consistent with the null-tolerant check in
        // equals.
        result = 31 * result + (stdErr?.contentHashCode() ?: 0)
        result = 31 * result + (stdOut?.contentHashCode() ?: 0)
        result = 31 * result + fileContent.hashCode()
        return result
    }
}
