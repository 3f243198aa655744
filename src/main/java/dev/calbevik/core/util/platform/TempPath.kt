/*
 * Names a unique location under the system temp directory, without creating anything there, and
 * removes whatever the caller put there when closed, unless keep is set.
 */
package dev.calbevik.core.util.platform

import dev.calbevik.core.util.logging.SarifLogger
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.uuid.Uuid
import kotlinx.io.files.Path
import kotlinx.io.files.SystemTemporaryDirectory

public class TempPath(
    public val prefix: String = "",
    public val suffix: String = "",
    public val keep: Boolean = false,
) : AutoCloseable {
    private val logger: KLogger = KotlinLogging.logger { }

    /**
     * The path is fixed once per instance; for example, prefix "run-" and suffix ".json" give
     * "run-<random uuid>.json".
     */
    public val path: Path = Path(SystemTemporaryDirectory, "$prefix${Uuid.random()}$suffix")

    override fun close() {
        if (!keep) {
            try {
                logger.debug { "Deleting '$path'..." }
                PlatformUtils.deleteRecursively(path)
                logger.debug { "Finished deleting '$path'" }
            } catch (e: Throwable) {
                logger.warn(e, SarifLogger.Marker.EXECUTION) { "Could not delete temp file/dir: '$path'" }
            }
        }
    }

    override fun toString(): String = path.toString()
}
