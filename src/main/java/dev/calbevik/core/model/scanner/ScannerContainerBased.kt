package dev.calbevik.core.model.scanner

/**
 * A Container scanner that creates a container to invoke the scan
 */

interface ScannerContainerBased : Scanner
