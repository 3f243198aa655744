package dev.calbevik.core.model.taxonomy

import kotlinx.serialization.Serializable

/**
 * A build system and the names of its build (BOM) files.
 */
@Serializable
enum class BuildType(val bomFileNames: List<String>) {
    GRADLE(listOf("build.gradle", "build.gradle.kts")),
    MAVEN(listOf("pom.xml")),
    NODE(listOf("package.json")),
    PYTHON(listOf("requirements.txt", "Pipfile", "pyproject.toml")),
    JAVA(emptyList()),
    UNKNOWN(emptyList());

    companion object {
        /**
         * The build type whose build file is named [name], or UNKNOWN.
         */
        fun fromFileName(name: String, ignoreCase: Boolean = false): BuildType =
            entries.firstOrNull { type -> type.bomFileNames.any { it.equals(name, ignoreCase) } } ?: UNKNOWN
    }
}
