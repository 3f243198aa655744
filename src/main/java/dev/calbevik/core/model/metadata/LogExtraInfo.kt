/*
 * Stores this metadata under one fixed key of a JSON property bag and reads it back. The writer
 * pairs the key with the encoded record, and the reader decodes whatever sits under that key,
 * returning null when the bag or key is absent.
 */
package dev.calbevik.core.model.metadata

import dev.calbevik.core.model.scanner.ScanTarget
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class LogExtraInfo(
    val timestamp: Instant,
    override val name: String,
    override val version: String? = null,
    override val aliases: Set<String> = emptySet(),
    val components: Map<ScanTarget, BasicProjectInfo> = emptyMap()
) : ComponentInfo {
    /**
     * Yields a key/value Pair ready to be put into a JsonObject.
     */
    fun asJsonField() = PROPERTY_NAME to Json.encodeToJsonElement(this)

    companion object {
        // Writer and reader share this key, so changing it hides entries already written.
        const val PROPERTY_NAME = "calbevik-info"

        fun asJsonField(
            timestamp: Instant,
            name: String,
            version: String? = null,
            aliases: Set<String> = emptySet(),
            components: Map<ScanTarget, BasicProjectInfo> = emptyMap(),
        ) = LogExtraInfo(timestamp, name, version, aliases, components).asJsonField()

        fun fromPropertyBag(properties: JsonObject?): LogExtraInfo? = properties?.get(PROPERTY_NAME)?.let {
            // Decoding to a nullable type turns a JSON null under the key into null, but
            // mismatched content throws.
            Json.decodeFromJsonElement<LogExtraInfo?>(it)
        }
    }
}
