package dev.calbevik.core.util.config

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.config.model.ProjectConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

object ConfigFile {

    private val logger = KotlinLogging.logger { }

    /**
     * Splitting on whitespace lets a multiline scalar yield each word as its own candidate.
     */
    private fun processYamlNode(node: YamlNode): Collection<String> {
        return getAllScalarsYaml(node)
            .flatMap { it.split(Regex("\\s")) } // Split this for multiline strings in yaml
            .distinct()
            .filter { CommonUtils.isContainerImageString(it) }
    }

    /**
     * Map keys are scanned too, so an image written as a key is still found.
     */
    private fun getAllScalarsYaml(node: YamlNode): Collection<String> {
        return when (node) {
            is YamlScalar -> listOf(node.content)
            is YamlList -> node.items.flatMap { getAllScalarsYaml(it) }
            is YamlMap -> (node.entries.keys + node.entries.values).flatMap { getAllScalarsYaml(it) }
            else -> emptyList()
        }
    }

    private fun parseYamlImageList(path: Path): Collection<String> = Yaml.default
        .parseToYamlNode(SystemFileSystem.source(path).buffered().use { it.readString() })
        .let(::processYamlNode)
        .sorted().distinct() // Sort it to order it properly

    fun readImagesFromFile(path: String): Collection<String> = readImagesFromFile(Path(path))

    /**
     * YAML read or parse failures are logged and give an empty list, but errors reading other
     * files propagate. Other files hold one entry per line, and trim drops the carriage return
     * left by CRLF endings. Duplicates are compared ignoring case, keeping the first spelling
     * seen. When a line begins with a character that is not a letter or a digit, that line is
     * assumed to be a comment and is ignored.
     */
    fun readImagesFromFile(path: Path): Collection<String> = when {
        path.name.endsWith(suffix = ".yaml", ignoreCase = true) ||
                path.name.endsWith(suffix = ".yml", ignoreCase = true) ->
            runCatching { parseYamlImageList(path) }
                .onFailure { logger.warn(it) { "Could not get image list from file $path" } }
                .getOrElse { emptyList() }

        else -> SystemFileSystem.source(path).buffered().use { it.readString() }.split("\n")
    }
        .map { it.trim() }
        .filterNot { it.isBlank() }
        .filter { it.first().isLetterOrDigit() } // Remove comments
        .filter { CommonUtils.isContainerImageString(it) }
        .distinctBy { it.uppercase() }

    fun readProjectConfig(path: Path): ProjectConfig {
        TODO()
    }
}
