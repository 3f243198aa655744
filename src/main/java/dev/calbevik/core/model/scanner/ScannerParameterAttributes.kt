/*
 * Holds a parameter's type plus required and secret flags, both false by default.
 */
package dev.calbevik.core.model.scanner

import dev.calbevik.core.model.ParameterType

data class ScannerParameterAttributes(
    val type: ParameterType,
    val required: Boolean = false,
    val secret: Boolean = false,
)
