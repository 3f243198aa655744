/*
 * Lists the package ecosystems a DependencyPattern can name, and maps the lowercase strings in
 * serialized data to these enum constants instead of using the constant names.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Ecosystem {
    @SerialName("npm") NPM,
    @SerialName("pypi") PYPI,
    @SerialName("gem") GEM,
    @SerialName("gomod") GOMOD,
    @SerialName("cargo") CARGO,
    @SerialName("maven") MAVEN,
    @SerialName("composer") COMPOSER,
    @SerialName("nuget") NUGET,
    @SerialName("pub") PUB,
    @SerialName("swiftpm") SWIFTPM,
    @SerialName("mix") MIX,
    @SerialName("hex") HEX,
}
