/*
 * Models a SARIF address as a kotlinx-serializable data class, so JSON missing any key still
 * decodes.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An absent absoluteAddress, index or parentIndex decodes as -1, while other absent fields become
 * null.
 */
@Serializable
data class Address(
    val absoluteAddress: Int? = -1,
    val relativeAddress: Int? = null,
    val length: Int? = null,
    val kind: String? = null,
    val name: String? = null,
    val fullyQualifiedName: String? = null,
    val offsetFromParent: Int? = null,
    val index: Int? = -1,
    val parentIndex: Int? = -1,
    val properties: JsonObject? = null,
)
