package dev.calbevik.core.model.scanner

import dev.calbevik.core.model.sarif.Run

/**
 * AutoCloseable, so close it after use. Unlike ScanRunner, scan returns exactly one non-null Run,
 * not a nullable collection.
 */
interface Scanner : AutoCloseable, ScannerInfo {

    /**
     * Invoke the scan
     *
     * @param target    of the scan to execute
     * @param parameters of the scanner (example username and password)
     * @param useProcess for container based scanners if you want to start the scan inside the container spawning the process
     * @param debug switch on debug mode
     */
    suspend fun scan(
        target: ScanTarget,
        parameters: Map<String, Any?> = mapOf(),
        useProcess: Boolean = false,
        debug: Boolean = false
    ): Run

}
