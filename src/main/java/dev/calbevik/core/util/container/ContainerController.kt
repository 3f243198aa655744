/*
 * Runs a command in a fresh container and collects what it produced. runContainer pulls the image,
 * creates a container with the environment, command and user, then creates directories and copies
 * files or archives in. It then starts the container, waits for it, and reads its exit code, logs
 * and requested paths into a ContainerRunResult. Everything after creation sits in try/finally, so
 * removal runs even on failure. The map-environment overload only reformats its input and
 * delegates, and the other public methods forward straight to their Impl counterparts.
 */
package dev.calbevik.core.util.container

import dev.calbevik.core.util.compress.CompressUtils
import dev.calbevik.core.util.container.model.ContainerRunResult
import dev.calbevik.core.util.container.model.FileInfo
import dev.calbevik.core.util.container.model.ImageMetadata
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

object ContainerController {
    /**
     * Internal rather than private, so other code in this module can log through the same logger.
     */
    internal val logger: KLogger = KotlinLogging.logger {}

    /**
     * Pulls an image from a Docker registry.
     */
    fun pullImage(imageName: String) {
        pullImageImpl(imageName)
    }

    /**
     * Inspects a container image from a Docker registry and returns its metadata.
     */
    fun inspectImage(imageName: String): ImageMetadata? {
        // Returns whatever inspectImageImpl returns, null included, with no logging or checks of
        // its own.
        return inspectImageImpl(imageName)
    }

    /**
     * Removes a container image from the Docker registry.
     */
    fun removeImage(imageName: String) {
        removeImageImpl(imageName)
    }

    /**
     * Creates a new container from a container image and runs a command/script inside the container.
     * You can mount files to the container, move the outputs of the command/script, etc.
     */
    fun runContainer(
        imageName: String,
        addFiles: Map<String, FileInfo> = emptyMap(),
        environment: Map<String, String>,
        command: Collection<String> = emptyList(),
        createDirs: Collection<String> = emptyList(),
        getFiles: Collection<String> = emptyList(),
        user: String? = null,
        removeContainer: Boolean = true,
    ): ContainerRunResult {
        // Each entry becomes "KEY=VALUE"; for example, mapOf("VAR1" to "false") yields
        // "VAR1=false". This overload has no default for environment, so a call that omits
        // environment resolves to the Collection overload instead.
        return runContainer(
            imageName = imageName,
            addFiles = addFiles,
            environment = environment.map { (key, value) -> "$key=$value" },
            command = command,
            createDirs = createDirs,
            getFiles = getFiles,
            user = user,
            removeContainer = removeContainer,
        )
    }

    /**
     * Creates a new container from a container image and runs a command/script inside the container.
     * You can mount files to the container, move the outputs of the command/script, etc.
     *
     * Examples:
     *
     * ```
     * runContainer(
     *     imageName = "ubuntu:focal",
     *     addFiles = mapOf("/root/test.sh" to FileInfo(Path("/tmp/calbevik/test.sh"), false, true)),
     *     environment = listOf("VAR1=false", "VAR2=test2", "VAR3=69"),
     *     command = listOf("/root/test.sh"),
     *     removeContainer = false,
     * ).let(::println)
     * ```
     *
     * ```
     * runContainer(
     *     imageName = "alpine/git:latest",
     *     addFiles = mapOf("/tmp/calbevik/output" to FileInfo(fileContent, false, true)),
     *     command = listOf("ls", "/tmp/calbevik"),
     *     removeContainer = false,
     * ).let(::println)
     * ```
     *
     * ```
     * runContainer(
     *     imageName = "dev.calbevik.awsimageutils:local",
     *     addFiles = mapOf("/usr/local/aws.pem" to FileInfo(
     *         pathOrContents = Path("/tmp/calbevik/aws.pem"),
     *         unpack = false,
     *         isExecutable = false,
     *     )),
     *     command = listOf("aws", "ec2", "describe-images"),
     *     environment = listOf("AWS_ACCESS_KEY_ID=foo", "AWS_SECRET_ACCESS_KEY=foo", "AWS_DEFAULT_REGION=us-west-1"),
     *     removeContainer = false,
     * ).let(::println)
     * ```
     */
    fun runContainer(
        imageName: String,
        addFiles: Map<String, FileInfo> = emptyMap(),
        environment: Collection<String> = emptyList(),
        command: Collection<String> = emptyList(),
        createDirs: Collection<String> = emptyList(),
        getFiles: Collection<String> = emptyList(),
        user: String? = null,
        removeContainer: Boolean = true,
    ): ContainerRunResult {
        // Checked before any image or container work, so a bad entry throws
        // IllegalArgumentException without creating anything. An empty map passes.
        require(addFiles.values.all { fileInfo ->
            fileInfo.pathOrContents is Path || fileInfo.pathOrContents is ByteArray
        }) {
            "Only Path or ByteArray are allowed for `addFiles`"
        }

        logger.debug { "Command: '$command'" }

        logger.debug { "Pulling container image: '$imageName'" }

        // The pull runs on every call before creation, not only when the image is missing.
        pullImageImpl(imageName)

        logger.debug { "Creating a new container from image '$imageName'" }

        val containerId = createContainerImpl(
            image = imageName,
            environment = environment,
            command = command,
            user = user,
        )

        // Short label for logs only, such as the first 12 characters of the id plus "
        // (ubuntu:focal)". An id shorter than 12 characters is kept whole.
        val displayContainerId = containerId.take(12) + " ($imageName)"

        logger.debug { "New container label: '$displayContainerId'" }

        // The try starts only after the container exists, so a failure in pulling or creating
        // leaves nothing to remove. Any later failure (copying, start, wait, logs) still reaches
        // the finally.
        try {
            // Directories are created before files are added, so addFiles targets can sit under
            // them.
            if (createDirs.isNotEmpty()) {
                logger.debug { "Creating directories in container '$displayContainerId'" }

                createDirectoriesInContainerImpl(
                    containerId = containerId,
                    absolutePaths = createDirs,
                )
            }

            addFiles.forEach { (path, fileInfo) ->
                when (val pathOrContents = fileInfo.pathOrContents) {
                    is Path -> {
                        // A missing path gives null and raises Error. Because this happens inside
                        // the try, the container is still removed when removeContainer is true.
                        val metadata = SystemFileSystem.metadataOrNull(pathOrContents)
                            ?: throw Error("Could not get file metadata: $fileInfo")

                        if (metadata.isDirectory) {
                            // Directories are compressed into a tar.gz and then added as an archive

                            logger.debug { "Compressing the directory at $pathOrContents...'" }

                            // use closes the compressed archive once it has been added, including
                            // when adding throws.
                            CompressUtils.compressDirectory(pathOrContents).use { tgz ->
                                logger.debug { "Directory at $pathOrContents was compressed into $tgz" }

                                logger.debug { "Creating target directory $path in the new container '$displayContainerId'" }
                                // The target directory is created first because the archive is
                                // extracted at that path.
                                createDirectoriesInContainerImpl(
                                    containerId = containerId,
                                    absolutePaths = listOf(path),
                                )

                                logger.debug { "Adding $tgz at $path of the new container '$displayContainerId'" }
                                addTarGzArchiveToContainerImpl(
                                    containerId = containerId,
                                    directoryPath = path,
                                    tgzPath = tgz.path,
                                )
                            }
                        } else {
                            // unpack is read only for a Path that is not a directory; directories
                            // are always packed and extracted, and ByteArray contents are written
                            // as is.
                            if (fileInfo.unpack) {
                                logger.debug { "Unpacking archive from '$pathOrContents' to '$path' at the new container '$displayContainerId'" }

                                addTarGzArchiveToContainerImpl(
                                    containerId = containerId,
                                    directoryPath = path,
                                    tgzPath = pathOrContents,
                                )
                            } else {
                                logger.debug { "Adding file '$pathOrContents' as is to the path '$path' at the new container '$displayContainerId'" }

                                createFileInContainerImpl(
                                    containerId = containerId,
                                    path = path,
                                    pathToBytes = pathOrContents,
                                )
                            }
                        }
                    }

                    is ByteArray -> {
                        logger.debug { "Adding plain file at $path to the new container '$displayContainerId'" }

                        createFileInContainerImpl(
                            containerId = containerId,
                            path = path,
                            bytes = pathOrContents,
                        )
                    }
                }
            }

            logger.debug { "Starting container: '$displayContainerId'" }

            startContainerImpl(containerId)

            logger.debug { "Waiting for container to finish: '$displayContainerId'" }

            // The exit code is read before the logs, so it is available even if the log step
            // produces no output.
            val containerExitCode = waitContainerImpl(containerId)

            logger.debug { "Container '$displayContainerId' exit code: $containerExitCode" }

            logger.debug { "Getting log from container '$displayContainerId'" }

            val containerLog = logContainerImpl(containerId)

            // Warns only when both streams are null; empty but non-null byte arrays do not trigger
            // it.
            if ((containerLog.stdErr == null) && (containerLog.stdOut == null)) {
                logger.warn { "Empty container log: '$displayContainerId'" }
            }

            // stderr is logged before stdout, and each is decoded as UTF-8 text only for the debug
            // message.
            listOfNotNull(containerLog.stdErr, containerLog.stdOut).forEach { log: ByteArray ->
                logger.debug { "Container log ('$displayContainerId'): '${log.decodeToString()}'" }
            }

            logger.debug { "Getting files from the container '$displayContainerId'" }

            // A failed retrieval is logged and stored as null for that path instead of aborting
            // the run. If a path appears twice, the later result replaces the earlier one.
            val fileContent = getFiles.associate { path ->
                path to runCatching {
                    getFilesFromContainerImpl(
                        containerId = containerId,
                        path = path,
                    )
                }.onFailure { exception ->
                    logger.warn(exception) {
                        "Could not get file(s) at path '$path' from container '$displayContainerId'"
                    }
                }.getOrNull()
            }

            // Returning from inside the try still runs the finally block before the caller gets
            // the result.
            return ContainerRunResult(
                exitCode = containerExitCode,
                stdErr = containerLog.stdErr,
                stdOut = containerLog.stdOut,
                fileContent = fileContent,
            )
        } finally {
            // With removeContainer false the container is left in place after the run, for example
            // for later inspection.
            if (removeContainer) {
                logger.debug { "Removing container: '$displayContainerId'" }
                removeContainerImpl(containerId)
            }
        }
    }
}
