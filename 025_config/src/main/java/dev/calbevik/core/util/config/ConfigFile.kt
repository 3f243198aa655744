package dev.calbevik.core.util.config

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.yamlMap
import dev.calbevik.core.util.config.model.ProjectConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

object ConfigFile {
    private val logger = KotlinLogging.logger { }

    private fun parseYamlImageList(path: Path): Collection<String> {
        val fileContents = SystemFileSystem.source(path).buffered().readString()
        val yamlRoot = Yaml.default.parseToYamlNode(fileContents)
        val listNode = if (yamlRoot is YamlList) yamlRoot else {
            val imageListProperty = yamlRoot.yamlMap.entries.entries
                .firstOrNull { (key, _) -> key.content == "images" }?.value

            imageListProperty
                ?: throw Error("Image list should be in the root of the file, " +
                        "or in the 'images:' property")
        }

        return Yaml.default.decodeFromYamlNode(ListSerializer(String.serializer()), listNode)
    }

    /**
     * Parse a yaml list or text file (one image id per line), and gets a list of all image ids
     * contained inside.
     *
     * When a line begins with a character that is not a letter or a digit, that line is assumed to
     * be a comment and is ignored.
     */
    fun readImagesFromFile(path: String) = readImagesFromFile(Path(path))

    fun readImagesFromFile(path: Path): Collection<String> {
        val lines = if (path.name.endsWith(".yaml", ignoreCase = true) ||
            path.name.endsWith(".yml", ignoreCase = true)) {
            // Any YAML failure, including a missing file or a map root without 'images', is logged
            // and gives an empty list. Text files let read errors propagate instead.
            runCatching { parseYamlImageList(path) }
                .onFailure {
                    logger.warn(it) { "Could not get image list from file $path" }
                }
                .getOrDefault(emptyList())
        } else {
            // A trailing '\r' from CRLF files is removed by the trim below.
            SystemFileSystem.source(path).buffered().readString().split("\n")
        }

        // This cleanup also applies to YAML entries, so a YAML item starting with '#' or '-' is
        // dropped. Duplicates are compared case-insensitively and the first spelling is kept, e.g.
        // "ab1", "AB1" gives ["ab1"].
        return lines
            .map { it.trim() }                       // Remove leading/trailing whitespace
            .filterNot { it.isEmpty() }              // Remove empty lines
            .filter { it.first().isLetterOrDigit() } // Remove comments
            .distinctBy { it.uppercase() }           // Remove duplicates
    }

    fun readProjectConfig(path: Path): ProjectConfig {
        TODO()
    }
}
