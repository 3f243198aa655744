package dev.calbevik.core.model.scanner

import dev.calbevik.core.model.sarif.Run

/**
 * Invokes the scan with the appropriate scanner
 */
fun interface ScanRunner {

    /**
     * Invokes the scan and returns the resulting runs to the caller.
     *
     * @param target            the scan target
     * @param parameters        to provide  for the scanner
     * @param useProcess for container based scanners if you want to start the scan inside the container spawning the process
     * @param debug enable debug output
     */
    suspend fun scan(
        target: ScanTarget,
        parameters: Map<String, Any?>,
        useProcess: Boolean,
        debug: Boolean,
    ): Collection<Run>?

}
