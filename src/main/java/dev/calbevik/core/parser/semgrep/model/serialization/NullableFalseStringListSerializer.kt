/*
 * Reads a JSON array into a list of nullable strings, keeping string entries and replacing every
 * other primitive with null before the list serializer decodes it.
 */
package dev.calbevik.core.parser.semgrep.model.serialization

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object NullableFalseStringListSerializer : JsonTransformingSerializer<List<String?>>(ListSerializer(String.serializer().nullable)) {
    // Non-string primitives in the array (e.g. false) are read as null
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // jsonArray throws if the whole element is not an array.
        return JsonArray(element.jsonArray.map {
            // jsonPrimitive throws on a nested object or array; a JSON null has isString false, so
            // it stays null, and ["a", false, 3] becomes ["a", null, null].
            if (it.jsonPrimitive.isString) {
                it
            } else
                JsonNull
        })
    }
}
