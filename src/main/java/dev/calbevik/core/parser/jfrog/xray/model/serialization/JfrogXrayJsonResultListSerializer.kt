package dev.calbevik.core.parser.jfrog.xray.model.serialization

import dev.calbevik.core.parser.jfrog.xray.model.JfrogXrayJsonResult
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Xray writes a list of scan results, or a single result when one was scanned; both read as a
 * list.
 */
object JfrogXrayJsonResultListSerializer :
    JsonTransformingSerializer<List<JfrogXrayJsonResult>>(ListSerializer(JfrogXrayJsonResult.serializer())) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        element as? JsonArray ?: JsonArray(listOf(element))
}
