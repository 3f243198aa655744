/*
 * Deserializable model of a finding's metadata block, in which every property is nullable and
 * defaults to null, so any key absent from the input simply stays null.
 */
package dev.calbevik.core.parser.semgrep.model

import dev.calbevik.core.parser.semgrep.model.serialization.WrappingJsonStringListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only cwe, cve and ghsa use WrappingJsonStringListSerializer, while references keeps default list
 * decoding; semgrepUrl and scaFixVersions map to JSON keys containing a dot or hyphens.
 */
@Serializable
data class Metadata(
    val category: Category? = null,
    @Serializable(with = WrappingJsonStringListSerializer::class)
    val cwe: List<String>? = null,
    @Serializable(with = WrappingJsonStringListSerializer::class)
    val cve: List<String>? = null,
    @Serializable(with = WrappingJsonStringListSerializer::class)
    val ghsa: List<String>? = null,
    val references: List<String>? = null,
    @SerialName("semgrep.url")
    val semgrepUrl: String? = null,
    val source: String? = null,
    @SerialName("sca-fix-versions")
    val scaFixVersions: List<Map<String, String>>? = null
)
