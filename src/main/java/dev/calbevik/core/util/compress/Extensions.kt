/*
 * Converts SARIF artifacts to and from gzip-compressed, encoded binary content. Reading checks the
 * mime type and binary field first, then hands the string to CompressUtils; fromBytes builds the
 * matching artifact for writing.
 */
package dev.calbevik.core.util.compress

import dev.calbevik.core.model.sarif.Artifact
import dev.calbevik.core.model.sarif.ArtifactContent
import dev.calbevik.core.model.sarif.ArtifactRoles
import dev.calbevik.core.model.sarif.Message
import dev.calbevik.core.model.taxonomy.Format
import dev.calbevik.core.util.Extensions.isBlank

object Extensions {

    fun Artifact.decompress(): ByteArray {
        val binaryContents = contents?.binary
        // The mime type is checked before contents, so a non-gzip artifact with no contents fails
        // with the mime-type message.
        require(mimeType == "application/gzip") {
            "Artifact must be GZIP encoded"
        }
        requireNotNull(binaryContents) {
            "Artifact contents must be stored in the 'binary' field"
        }
        // Decoding then decompressing reverses compressAndEncode as used by fromBytes.
        return CompressUtils.decodeAndDecompress(binaryContents)
    }

    /**
     * decodeToString reads the bytes as UTF-8.
     */
    fun Artifact.decompressText() = decompress().decodeToString()

    // Yields null for blank contents; otherwise a gzip artifact holding the encoded bytes.
    fun Artifact.Companion.fromBytes(
        bytes: ByteArray,
        format: Format? = null,
        description: String? = null,
        roles: Set<ArtifactRoles>? = null
    ) = if (bytes.isBlank()) null else
        Artifact(
            description = description?.let(::Message),
            mimeType = "application/gzip",
            contents = ArtifactContent(binary = CompressUtils.compressAndEncode(bytes)),
            roles = roles,
            sourceLanguage = format?.name
        )

}
