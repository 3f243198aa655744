/*
 * Lets a field hold either a JSON array of strings or a single value, turning the single value
 * into a one-element array before the list serializer decodes it.
 */
package dev.calbevik.core.parser.semgrep.model.serialization

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

object WrappingJsonStringListSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
    // A single element is wrapped into a one-element array
    override fun transformDeserialize(element: JsonElement) = if (element is JsonArray) {
        element
    } else {
        // A bare "x" becomes ["x"], so both input shapes decode the same way.
        JsonArray(listOf(element))
    }
}
