/*
 * Round-trips a run's scan target, scanner and base path as one JSON object stored under a fixed
 * key of a property bag.
 */
package dev.calbevik.core.model.metadata

import dev.calbevik.core.model.scanner.ScanTarget
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class RunExtraInfo(
    val target: ScanTarget? = null,
    val scanner: String? = null,
    val basePath: String? = null,
) {
    companion object {
        const val PROPERTY_NAME = "calbevik-info"

        /**
         * The pair can be added straight into a JSON object map; with the default Json settings,
         * null fields are left out of the encoded object.
         */
        fun asJsonField(
            target: ScanTarget? = null,
            scanner: String? = null,
            basePath: String? = null,
        ): Pair<String, JsonElement> = PROPERTY_NAME to Json.encodeToJsonElement(
            RunExtraInfo(target, scanner, basePath),
        )

        fun fromPropertyBag(properties: JsonObject?): RunExtraInfo? {
            // A null bag or a missing key gives null without decoding.
            val v = properties?.get(PROPERTY_NAME) ?: return null
            // Decoding to a nullable type turns a JSON null into null, while unknown keys or
            // wrongly typed fields throw.
            return Json.decodeFromJsonElement<RunExtraInfo?>(v)
        }
    }
}
