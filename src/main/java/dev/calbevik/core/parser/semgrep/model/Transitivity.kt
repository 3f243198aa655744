package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether the affected dependency is direct or transitive (pulled in by some other dependency).
 */
@Serializable
public enum class Transitivity {

    /**
     * The JSON carries lowercase values; SerialName maps each onto its constant.
     */
    @SerialName("direct")
    DIRECT,

    @SerialName("transitive")
    TRANSITIVE,

    @SerialName("unknown")
    UNKNOWN,
}
