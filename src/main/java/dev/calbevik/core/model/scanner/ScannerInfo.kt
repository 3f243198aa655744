package dev.calbevik.core.model.scanner

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.taxonomy.TargetType

/**
 * Scanner definition info to discover details for a given scanner.
 */
interface ScannerInfo : Named {

    /**
     * Provides parameter configuration to this scanner (e.g. username and password for an API scanner).
     *
     * @return a map with parameter name and its attributes (type, required and secret flags).
     */
    val parameters: Map<String, ScannerParameterAttributes>

    /**
     * Targets supported by this scanner
     */
    val supportedTargets: Collection<TargetType>

}
