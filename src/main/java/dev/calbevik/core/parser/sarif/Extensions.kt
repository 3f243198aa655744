/*
 * Adds a SarifLog.fromBytes factory that reuses the generic SARIF parser's decoding.
 */
package dev.calbevik.core.parser.sarif

import dev.calbevik.core.model.sarif.SarifLog

object Extensions {
    fun SarifLog.Companion.fromBytes(bytes: ByteArray): SarifLog =
        ParserSarifGeneric.parseToOriginal(bytes) as SarifLog
}
