/*
 * Decodes one JSON result entry by mapping its capitalised keys to properties.
 */
package dev.calbevik.core.parser.aquasecurity.trivy.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null through their defaults, while a missing Target makes
 * decoding fail.
 */
@Serializable
data class Result(
    @SerialName("Target")
    val target: String,
    @SerialName("Class")
    val targetClass: String? = null,
    @SerialName("Type")
    val type: String? = null,
    @SerialName("Vulnerabilities")
    val vulnerabilities: Collection<Vulnerability>? = null,
)
