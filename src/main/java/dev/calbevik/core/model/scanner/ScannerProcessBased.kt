package dev.calbevik.core.model.scanner

/**
 * A Process scanner that invokes the scan directly within the current process (not spawning another process(es))
 */
interface ScannerProcessBased : Scanner
