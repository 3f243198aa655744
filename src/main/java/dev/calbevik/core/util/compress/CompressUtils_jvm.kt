/*
 * Packs and unpacks data in gzip, tar-gzip and zip formats, giving the platform-side bodies of the
 * CompressUtils wrappers. A byte array goes through gzip and then Base64 into a string, and the
 * decode path reverses those two steps. A directory is walked into a tar stream wrapped in gzip
 * and written to a fresh TempPath, which is returned to the caller. Both unpackers read one entry
 * at a time: they clean the name with PlatformUtils.fixFileName, resolve it under the destination,
 * check that it stays inside, then create directories or stream the file bytes.
 */
package dev.calbevik.core.util.compress

import dev.calbevik.core.util.platform.PlatformUtils
import dev.calbevik.core.util.platform.TempPath
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.apache.commons.codec.binary.Base64
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.io.output.ByteArrayOutputStream

internal fun compressAndEncodeImpl(contents: ByteArray): String = ByteArrayOutputStream().use { os ->
    GzipCompressorOutputStream(os).use { gzip ->
        gzip.write(contents)
    }

    // Encoding runs only after the inner use block has closed the gzip stream, because closing is
    // what writes the gzip trailer; encoding before that would give a truncated archive.
    Base64().encodeToString(os.toByteArray())
}

/**
 * Reverses compressAndEncodeImpl, and holds both the decoded compressed bytes and the full
 * decompressed output in memory.
 */
internal fun decodeAndDecompressImpl(compressedEncoded: String): ByteArray {
    val decoded = Base64().decode(compressedEncoded)
    val gzStream = ByteArrayInputStream(decoded)

    return GzipCompressorInputStream(gzStream).use { gzipStream ->
        gzipStream.readAllBytes()
    }
}

/**
 * The returned TempPath holds a finished archive, since every stream is closed before the return.
 */
internal fun compressDirectoryImpl(directory: Path): TempPath {
    val tempFile = TempPath(suffix = ".tgz")

    // The path is resolved and turned into a java.io.File so that walk and toRelativeString can
    // work against the same root.
    val fsDirectory = File(SystemFileSystem.resolve(directory).toString())

    SystemFileSystem.sink(tempFile.path).buffered().asOutputStream().use { file ->
        // Compress it
        GzipCompressorOutputStream(file).use { gzip ->
            // Tar it
            TarArchiveOutputStream(gzip).use { tarStream ->
                tarStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)

                // Walk directory recursively and add all nested entries
                fsDirectory.walk()
                    .filterNot { it == fsDirectory }    // Remove the root entry that we are packing
                    .forEach { entryFile ->
                        val relPath = entryFile.toRelativeString(fsDirectory)

                        // Create a tar entry for a FS element
                        val tarEntry = TarArchiveEntry(
                            entryFile,
                            relPath
                        ).apply {
                            if (entryFile.canExecute()) {
                                mode = 33261 // 0100755: regular file, rwxr-xr-x
                            }
                        }

                        CompressUtils.logger.trace { "Adding to tar: '${tarEntry.name}'" }
                        // Each entry needs putArchiveEntry before its content and
                        // closeArchiveEntry after it. Directory entries have no content but still
                        // need the pair.
                        tarStream.putArchiveEntry(tarEntry)

                        // Copy file contents
                        if (tarEntry.isFile) {
                            // Add contents to tar if regular file
                            entryFile.inputStream().use { inputStream ->
                                inputStream.transferTo(tarStream)
                            }
                        } else {
                            CompressUtils.logger.trace { "'${tarEntry.name}' is not a file" }
                        }

                        tarStream.closeArchiveEntry()
                    }

                CompressUtils.logger.trace { "Finishing the archive stream" }
                // finish writes the tar end-of-archive records before the gzip layer is closed, so
                // the gzip data ends with a complete tar.
                tarStream.finish()

                CompressUtils.logger.trace { "Archive stream bytes written: ${tarStream.bytesWritten}" }
            }
        }

        CompressUtils.logger.trace { "Archive created as '$tempFile'" }
    }

    return tempFile
}

/**
 * Both paths are made absolute and normalized before a component-wise prefix check. For example,
 * destination /out with entry a/../../x normalizes to /x, which does not start with /out, so the
 * call throws.
 */
private fun requireInsideDirectory(destinationDir: Path, destinationPath: Path, entryName: String) {
    val base = File(destinationDir.toString()).toPath().toAbsolutePath().normalize()
    val target = File(destinationPath.toString()).toPath().toAbsolutePath().normalize()
    if (!target.startsWith(base)) {
        throw IOException("Archive entry '$entryName' resolves outside of the destination directory")
    }
}

/**
 * nextEntry moves the shared stream to the next entry, and reading from it yields only that
 * entry's bytes, so copyTo writes one file per pass. The loop ends when nextEntry returns null.
 */
internal fun unpackZipStream(zipStream: InputStream, destinationDir: Path) {
    ZipArchiveInputStream(zipStream).use { zipStream ->
        do {
            val entry = zipStream.nextEntry
            if (entry != null) {
                // Sometimes weird characters like ':' might slip into a folder/file name
                val fixedFileName = PlatformUtils.fixFileName(entry.name)

                if (entry.name != fixedFileName) {
                    CompressUtils.logger.warn {
                        "Renamed '${entry.name}' -> '$fixedFileName' when unpacking to ensure filesystem compatibility"
                    }
                }

                val destinationPath = Path(destinationDir, fixedFileName)
                // The check runs on the fixed name but reports the original name. It runs before
                // anything is created, so an escaping entry stops the unpack with an IOException.
                // Files written for earlier entries stay on disk.
                requireInsideDirectory(destinationDir, destinationPath, entry.name)

                CompressUtils.logger.trace { "Got '${entry.name}' -> $destinationPath (${if (entry.isDirectory) "dir" else "file"})" }

                // Parent directories are created for file entries too, because an archive may list
                // a file without a separate entry for its directory.
                if (entry.isDirectory) {
                    // Make the directory
                    SystemFileSystem.createDirectories(destinationPath)
                } else {
                    // Make sure the parent directory is there
                    destinationPath.parent?.let { SystemFileSystem.createDirectories(it) }

                    CompressUtils.logger.trace { "Writing '$destinationPath'..." }

                    // Transfer
                    SystemFileSystem.sink(destinationPath).buffered().asOutputStream().use { output ->
                        zipStream.copyTo(output)
                    }
                }
            }
        } while (entry != null)
    }
}

/**
 * Follows the same per-entry steps as unpackZipStream, with a gzip layer read under the tar
 * stream.
 */
internal fun unpackTgzStream(tgzStream: InputStream, destinationDir: Path) {
    GzipCompressorInputStream(tgzStream).use { gzip ->
        TarArchiveInputStream(gzip).use { tar ->
            do {
                val entry = tar.nextEntry
                if (entry != null) {
                    // Sometimes weird characters like ':' might slip into a folder/file name
                    val fixedFileName = PlatformUtils.fixFileName(entry.name)

                    if (entry.name != fixedFileName) {
                        CompressUtils.logger.warn {
                            "Renamed '${entry.name}' -> '$fixedFileName' when unpacking to ensure filesystem compatibility"
                        }
                    }

                    val destinationPath = Path(destinationDir, fixedFileName)
                    requireInsideDirectory(destinationDir, destinationPath, entry.name)

                    CompressUtils.logger.trace { "Got '${entry.name}' -> $destinationPath (${if (entry.isDirectory) "dir" else "file"})" }

                    if (entry.isDirectory) {
                        // Make the directory
                        SystemFileSystem.createDirectories(destinationPath)
                    } else {
                        // Make sure the parent directory is there
                        destinationPath.parent?.let { SystemFileSystem.createDirectories(it) }

                        CompressUtils.logger.trace { "Writing '$destinationPath'..." }

                        // Transfer
                        SystemFileSystem.sink(destinationPath).buffered().asOutputStream().use { output ->
                            tar.copyTo(output)
                        }
                    }
                }
            } while (entry != null)
        }
    }
}

/**
 * The file source is opened and closed here, while unpackZipStream owns the archive stream built
 * on top of it.
 */
internal fun unZipToImpl(zipFile: Path, destinationDir: Path) {
    SystemFileSystem
        .source(zipFile)
        .buffered()
        .asInputStream()
        .use { fs ->
            unpackZipStream(fs, destinationDir)
        }
}

internal fun unTgzToImpl(tgzFile: Path, destinationDir: Path) {
    SystemFileSystem
        .source(tgzFile)
        .buffered()
        .asInputStream()
        .use { fs ->
            unpackTgzStream(fs, destinationDir)
        }
}

/**
 * The whole decompressed content is read into memory and decoded as UTF-8, and decodeToString
 * replaces malformed sequences instead of throwing.
 */
internal fun readGzTextImpl(gzFile: Path): String =
    SystemFileSystem
        .source(gzFile)
        .buffered()
        .asInputStream()
        .use { fs ->
            GzipCompressorInputStream(fs).use { gzip ->
                gzip.readAllBytes().decodeToString()
            }
        }
