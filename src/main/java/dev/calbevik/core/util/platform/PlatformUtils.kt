/*
 * Platform helpers that pass process execution, environment lookup and path relativization to
 * platform-specific implementations, and that walk or delete file trees through SystemFileSystem.
 * currentPlatform and currentOs are recomputed on each read. isWindows is fixed once, when the
 * object initializes, and also makes name matching in Extensions ignore case.
 */
package dev.calbevik.core.util.platform

import dev.calbevik.core.util.platform.Extensions.nameEquals
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

object PlatformUtils {
    val currentPlatform: Platform get() = getCurrentPlatformImpl()
    val currentOs: OperatingSystem get() = getCurrentOsImpl()
    val isWindows = currentOs == OperatingSystem.WINDOWS

    private val logger = KotlinLogging.logger { }

    fun executeProcess(command: Collection<String>, environment: Map<String, String> = emptyMap()): ProcessRunResult =
        executeProcessImpl(command, environment)

    fun createTempPath(prefix: String = "", suffix: String = ""): TempPath =
        TempPath(prefix = prefix, suffix = suffix)

    fun getEnv(name: String): String? = getEnvImpl(name)

    /**
     * Children are deleted before their directory, since a directory must be empty to delete. A
     * missing path has null metadata and falls to the plain delete, which tolerates absence.
     */
    fun deleteRecursively(path: Path) {
        logger.debug { "Deleting $path" }
        val metadata = SystemFileSystem.metadataOrNull(path)
        if (metadata?.isDirectory == true) {
            SystemFileSystem.list(path).forEach { deleteRecursively(it) }
            SystemFileSystem.delete(path, mustExist = false)
        } else {
            SystemFileSystem.delete(path, mustExist = false)
        }
    }

    suspend fun walkRecursively(path: Path, exclude: Collection<String> = emptyList(), processOne: suspend (Path) -> Unit) {
        // Exclusion compares only the last path component, ignoring case on Windows, so an
        // excluded directory name skips its whole subtree.
        if (exclude.none { path.nameEquals(it) }) {
            val metadata = SystemFileSystem.metadataOrNull(path)
            when {
                metadata == null -> {
                    logger.warn { "Could not get metadata for path: $path" }
                }
                metadata.isRegularFile -> {
                    processOne(path)
                }
                metadata.isDirectory -> {
                    SystemFileSystem.list(path).forEach { walkRecursively(it, exclude, processOne) }
                }
                else -> {
                    logger.warn { "Neither directory nor regular file: $path" }
                }
            }
        }
    }

    /**
     * For example, "12:30" becomes "12-30".
     */
    fun fixFileName(name: String): String = name.replace(":", "-")

    fun relativizePath(path: Path, base: Path): String {
        // Equal paths yield the path's own name instead of an empty relative path.
        return if (path == base) path.name
        else relativizePathImpl(path, base)
    }
}
