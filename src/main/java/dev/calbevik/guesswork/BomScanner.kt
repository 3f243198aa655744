package dev.calbevik.guesswork

import dev.calbevik.core.model.taxonomy.BuildType
import dev.calbevik.core.util.platform.Extensions
import dev.calbevik.core.util.platform.Extensions.nameEquals
import dev.calbevik.core.util.platform.Extensions.relativize
import dev.calbevik.core.util.platform.PlatformUtils

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.io.files.Path

/**
 * Recursively finds BOM files in a directory tree and maps each to its [BuildType].
 *
 * The walk logic lives in [PlatformUtils.walkRecursively].
 *
 * This is a suspend function because [PlatformUtils.walkRecursively] is.
 */
object BomScanner {
    private val logger = KotlinLogging.logger {}

    /**
     * Directory names that are skipped during scanning unless other names are given.
     * These correspond to common IDE/cache/build/dependency directories.
     */
    private val DEFAULT_EXCLUDE_PATHS = listOf(
        ".git",
        ".gradle",
        ".idea",
        ".kotlin",
        "build",
        "node_modules",
    )

    /**
     * Flat list of all known BOM **file name** patterns.
     *
     * Assembled by flattening [BuildType.bomFileNames] across every [BuildType] entry.
     *
     * @see BuildType.fromFileName
     */
    private val bomFileNames: List<String> = BuildType.entries.flatMap { it.bomFileNames }

    /**
     * Whether [path]'s name matches any of [excludePaths].
     *
     * Delegates to [Extensions.nameEquals] for the comparison.
     *
     * @param path The file or directory to check.
     * @param excludePaths Directory names to match against.
     * @return `true` if the path's name equals any name in [excludePaths].
     */
    fun isExcluded(path: Path, excludePaths: Collection<String> = DEFAULT_EXCLUDE_PATHS): Boolean {
        // An empty excludePaths always returns false, so nothing is excluded.
        return excludePaths.any { path.nameEquals(it) }
    }

    /**
     * Walk [basePath] recursively, returning every recognized BOM file with its [BuildType].
     *
     * @param basePath Directory to scan.
     * @param excludeDirs Directory names to skip; defaults to [DEFAULT_EXCLUDE_PATHS].
     * @return Map of relative file path → [BuildType] for every recognized BOM file.
     */
    suspend fun scan(basePath: String, excludeDirs: List<String> = DEFAULT_EXCLUDE_PATHS): Map<String, BuildType> {
        return scan(Path(basePath), excludeDirs)
    }

    /**
     * The String overload delegates here, so both share the same default exclusions.
     */
    suspend fun scan(basePath: Path, excludeDirs: List<String> = DEFAULT_EXCLUDE_PATHS): Map<String, BuildType> {
        // mutableMapOf keeps insertion order, so entries follow the walk's visiting order. A tree
        // with no BOM files gives an empty map.
        val result = mutableMapOf<String, BuildType>()
        // File-level filter: keep only names that resolve to a known build type.
        PlatformUtils.walkRecursively(basePath, excludeDirs) { file ->
            val type = BuildType.fromFileName(file.name, PlatformUtils.isWindows)
            // UNKNOWN never enters the map, so groups() never yields an UNKNOWN key.
            if (type != BuildType.UNKNOWN) {
                // Keys are relative to basePath, so the result doesn't depend on where the tree
                // sits. A repeated key would overwrite the earlier entry.
                result += file.relativize(basePath) to type
            }
        }
        return result
    }

    /**
     * Groups the map by [BuildType], producing a map of build type → list of file paths.
     *
     * @see BuildType
     */
    fun Map<String, BuildType>.groups(): Map<BuildType, List<String>> = entries
        .groupBy(keySelector = { it.value }, valueTransform = { it.key })
}
