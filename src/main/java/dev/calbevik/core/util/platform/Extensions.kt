/*
 * Extension functions that read and write files through kotlinx-io's SystemFileSystem. String
 * receivers are taken as paths and forwarded to the Path versions. Each OrNull reader wraps its
 * throwing counterpart, logs the failure with the path, and returns null. Name comparison and
 * relativization are handed to PlatformUtils.
 */
package dev.calbevik.core.util.platform

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.buffered
import kotlinx.io.bytestring.encodeToByteString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.readString
import kotlinx.io.write

object Extensions {

    // region String -> ByteArray
    fun String.readBytes(): ByteArray = Path(this).readBytes()
    fun String.readBytesOrNull(): ByteArray? = Path(this).readBytesOrNull()
    // endregion

    // region String -> String
    fun String.readText(): String = Path(this).readText()
    fun String.readTextOrNull(): String? = Path(this).readTextOrNull()
    // endregion

    // region Path -> ByteArray
    fun Path.readBytes(): ByteArray = SystemFileSystem.source(this).buffered().use { it.readByteArray() }
    /**
     * runCatching traps any failure from opening or reading, such as a missing file, so callers
     * only see null.
     */
    fun Path.readBytesOrNull(): ByteArray? =
        runCatching { readBytes() }.onFailure { logger.error(it) { "Could not read file '$this'" } }.getOrNull()
    // endregion

    // region Path -> String
    fun Path.readText(): String = SystemFileSystem.source(this).buffered().use { it.readString() }
    fun Path.readTextOrNull(): String? =
        runCatching { readText() }.onFailure { logger.error(it) { "Could not read file '$this'" } }.getOrNull()
    // endregion

    // region Path -> Unit
    fun Path.writeText(text: String) {
        // The sink is opened without append, so an existing file is overwritten; the text is
        // encoded as UTF-8 before writing.
        SystemFileSystem.sink(this).buffered().use { it.write(text.encodeToByteString()) }
    }
    // endregion

    // region Path -> Boolean
    fun Path.nameEquals(other: String): Boolean = this.name.contentEquals(other, PlatformUtils.isWindows)
    // endregion

    // region Path -> String
    fun Path.relativize(base: Path): String = PlatformUtils.relativizePath(this, base)
    // endregion

    private val logger = KotlinLogging.logger { }
}
