/*
 * Finds retrieved file bytes whose stored path is a suffix of the requested path; the first match
 * wins, otherwise null.
 */
package dev.calbevik.core.util.container

import dev.calbevik.core.util.container.model.ContainerRunResult

object Extensions {
    fun ContainerRunResult.getFile(path: String): ByteArray? {
        return this.fileContent.values.filterNotNull().flatten().firstOrNull { (filePath, _) ->
            path.endsWith(filePath)
        }?.second
    }
}
