/*
 * Enumerates SARIF column kinds, each serialized under its camelCase JSON name via SerialName.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RunColumnKind { @SerialName("utf16CodeUnits") UTF16_CODE_UNITS, @SerialName("unicodeCodePoints") UNICODE_CODE_POINTS }
