package dev.calbevik.core.util.compress

import dev.calbevik.core.util.platform.TempPath
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path

/**
 * Some compression utilities
 */
internal object CompressUtils {

    /**
     * Internal rather than private so the top-level platform implementations can log through it.
     */
    internal val logger = KotlinLogging.logger {}

    /**
     * Gzip-compresses the given bytes and returns a Base64 representation of the result
     */
    fun compressAndEncode(contents: ByteArray): String = compressAndEncodeImpl(contents)

    /**
     * Given a Base64 + compressed string, returns decompressed bytes
     */
    fun decodeAndDecompress(compressedEncoded: String): ByteArray = decodeAndDecompressImpl(compressedEncoded)

    /**
     * Compresses the source directory to a TarGzip (.tgz) archive and places the result in a temporary file
     *
     * @return the generated archive path
     */
    fun compressDirectory(directory: Path): TempPath = compressDirectoryImpl(directory)


    /**
     * Unzip given zip file and place its contents in target [destinationDir]
     */
    fun unZipTo(zipFile: Path, destinationDir: Path) = unZipToImpl(zipFile, destinationDir)

    /**
     * Unpack given `.tgz` archive into directory [destinationDir]
     */
    fun unTgzTo(tgzFile: Path, destinationDir: Path) = unTgzToImpl(tgzFile, destinationDir)

    /**
     * Read the GZIP file and return its contents
     *
     */
    fun readGzText(gzFile: Path): String = readGzTextImpl(gzFile)

}

/**
 * Each platform supplies these through matching actual functions; the object above only forwards
 * to them.
 */
internal expect fun compressAndEncodeImpl(contents: ByteArray): String

/**
 * Input must be Base64 of gzip data, the inverse of compressAndEncodeImpl.
 */
internal expect fun decodeAndDecompressImpl(compressedEncoded: String): ByteArray

/**
 * The caller owns the returned temporary archive; nothing in this file deletes it.
 */
internal expect fun compressDirectoryImpl(directory: Path): TempPath

internal expect fun unZipToImpl(zipFile: Path, destinationDir: Path)

internal expect fun unTgzToImpl(tgzFile: Path, destinationDir: Path)

internal expect fun readGzTextImpl(gzFile: Path): String
