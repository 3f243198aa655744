package dev.calbevik.core.parser.snyk.model.serialization

import dev.calbevik.core.parser.snyk.model.SnykJsonResult
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Snyk writes a single result, or a list of results with --all-projects; both read as a
 * list.
 */
object SnykJsonResultListSerializer :
    JsonTransformingSerializer<List<SnykJsonResult>>(ListSerializer(SnykJsonResult.serializer())) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        element as? JsonArray ?: JsonArray(listOf(element))
}
