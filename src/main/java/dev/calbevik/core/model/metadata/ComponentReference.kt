/*
 * Models named, optionally versioned components with aliases, and carries log metadata as a JSON
 * property. Callers build plain references through create, since that implementation is private.
 * LogExtraInfo adds a timestamp and nested component references. It encodes itself as a key and
 * value pair under PROPERTY_NAME, and fromPropertyBag reads it back from a JSON object.
 */
package dev.calbevik.core.model.metadata

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
public sealed interface ComponentReference : BasicProjectInfo, Aliased {

    /**
     * Being a sealed subtype, it still serializes inside component sets.
     */
    @Serializable
    private data class ComponentReferenceImpl(
        override val name: String,
        override val version: String? = null,
        override val aliases: Set<String> = emptySet()
    ) : ComponentReference

    @Serializable
    public data class LogExtraInfo(
        val timestamp: Instant,
        override val name: String,
        override val version: String? = null,
        override val aliases: Set<String> = emptySet(),
        val components: Set<ComponentReference> = emptySet()
    ) : ComponentReference {

        public companion object {
            public const val PROPERTY_NAME: String = "calbevik-info"

            public fun asJsonField(
                timestamp: Instant,
                name: String,
                version: String? = null,
                aliases: Set<String> = emptySet(),
                components: Set<ComponentReference> = emptySet()
            ): Pair<String, JsonElement> = LogExtraInfo(
                timestamp = timestamp,
                name = name,
                version = version,
                aliases = aliases,
                components = components
            ).asJsonField()

            /**
             * Yields null when the bag is null, lacks the key, or holds JSON null; a value of the
             * wrong shape makes decoding throw.
             */
            public fun fromPropertyBag(properties: JsonObject?): LogExtraInfo? =
                properties?.get(PROPERTY_NAME)
                    ?.let { Json.decodeFromJsonElement<LogExtraInfo?>(it) }

        }

        /**
         * The pair can be placed into a property bag and read back by fromPropertyBag.
         */
        public fun asJsonField(): Pair<String, JsonElement> =
            PROPERTY_NAME to Json.encodeToJsonElement(this@LogExtraInfo)
    }

    public companion object {
        /**
         * Version defaults to null and aliases to an empty set.
         */
        public fun create(
            name: String,
            version: String? = null,
            aliases: Set<String> = emptySet()
        ): ComponentReference {
            return ComponentReferenceImpl(
                name = name,
                version = version,
                aliases = aliases
            )
        }
    }
}
