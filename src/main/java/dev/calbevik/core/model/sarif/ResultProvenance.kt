package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Information about how and when the result was detected.
 *
 * @property firstDetectionTimeUtc The Coordinated Universal Time (UTC) date and time at which the
 * result was first detected. Applicable only if an absolute date and time can be associated
 * with the result.
 * @property lastDetectionTimeUtc The Coordinated Universal Time (UTC) date and time at which the
 * result was most recently detected. Applicable only if an absolute date and time can
 * be associated with the result.
 * @property firstDetectionRunGuid A GUID-valued string equal to the automationDetails.guid property
 * of the run in which the result was first detected.
 * @property lastDetectionRunGuid A GUID-valued string equal to the automationDetails.guid property
 * of the run in which the result was most recently detected.
 * @property invocationIndex The index within the run invocations array of the invocation object
 * which describes the tool invocation that detected the result.
 * @property conversionSources An array of physical location objects which specify the portions of an
 * analysis tool's output that a converter transformed into the result.
 * @property properties Key/value pairs that provide additional information about the result.
 */
@Serializable
public data class ResultProvenance(
    public val firstDetectionTimeUtc: Instant? = null,
    public val lastDetectionTimeUtc: Instant? = null,
    public val firstDetectionRunGuid: String? = null,
    public val lastDetectionRunGuid: String? = null,
    public val invocationIndex: Int? = -1,
    public val conversionSources: Set<PhysicalLocation>? = emptySet(),
    public val properties: JsonObject? = null,
)
