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
