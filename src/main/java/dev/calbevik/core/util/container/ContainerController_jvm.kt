/*
 * Wraps one shared Docker client in blocking helpers that pull, inspect and remove images, create,
 * start, wait for and remove containers, and move files in both directions. Files and directories
 * go into a container as tar archives, built in memory or in a temporary file and extracted at the
 * container root, so absolute entry names land at their own paths. A caller normally creates a
 * container, uploads files, starts it, waits for its exit code, reads its logs or output files,
 * then removes it. Each call blocks the calling thread until Docker has finished.
 */
package dev.calbevik.core.util.container

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.StreamType
import com.github.dockerjava.api.model.Volume
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import dev.calbevik.core.model.RunLog
import dev.calbevik.core.util.container.model.ImageMetadata
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.core.util.platform.TempPath
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Duration
import kotlin.io.readBytes
import kotlin.time.Instant
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Settings come from the default config builder, so the Docker host and TLS settings are picked up
 * from the environment or defaults.
 */
private val dockerConfig = DefaultDockerClientConfig.createDefaultConfigBuilder().build()
/**
 * Built once and shared by every function here, with up to 100 pooled connections, a 30-second
 * connect timeout and a 45-second response timeout.
 */
private val dockerClient: DockerClient =
	DockerClientImpl.getInstance(
		dockerConfig,
		ApacheDockerHttpClient.Builder()
			.dockerHost(dockerConfig.dockerHost).sslConfig(dockerConfig.sslConfig)
			.maxConnections(100).connectionTimeout(Duration.ofSeconds(30L))
			.responseTimeout(Duration.ofSeconds(45L))
			.build()
	)

internal fun pullImageImpl(imageName: String) {
	// Blocks until the pull finishes.
	dockerClient.pullImageCmd(imageName).start().awaitCompletion()
}

/**
 * Any failure, including an image that does not exist, yields null instead of an exception.
 */
internal fun inspectImageImpl(imageName: String): ImageMetadata? =
	runCatching {
		dockerClient.inspectImageCmd(imageName).exec()
			.let {
				ImageMetadata(
					it.id,
					it.repoTags,
					it.repoDigests,
					it.created?.let { created -> Instant.parse(created) },
					it.arch,
					it.os,
					it.size,
				)
			}
	}.getOrNull()

/**
 * Returns the new container's id; the container is created but not started.
 */
internal fun createContainerImpl(
    image: String,
    environment: Collection<String>,
    command: Collection<String>,
    networkMode: String? = null,
    binds: Map<String, String>? = null,
    user: String?
): String {
    val hostConfig = HostConfig.newHostConfig()
    // Network mode, binds and user are only set when non-null, leaving Docker's defaults
    // otherwise.
    networkMode?.let(hostConfig::withNetworkMode)
    // Each entry maps a host path to a container path, e.g. "/tmp/in" to "/data" becomes
    // Bind("/tmp/in", Volume("/data")).
    val volumeBinds =
        binds?.map { (hostPath, containerPath) ->
            Bind(hostPath, Volume(containerPath))
        }
    volumeBinds?.let(hostConfig::withBinds)
    return dockerClient.createContainerCmd(image)
        .withHostConfig(hostConfig)
				.apply { user?.let { withUser(it) } }
        .withEnv(environment.toList())
        .withCmd(command.toList())
        .exec().id
}

/**
 * Names ending in "/" mark tar directory entries; "/opt/app" and "/opt/app/" both become
 * "/opt/app/". An empty collection still uploads an empty archive.
 */
internal fun createDirectoriesInContainerImpl(
    containerId: String,
    absolutePaths: Collection<String>
) {
    ByteArrayOutputStream().use { byteArrayOutputStream ->
        TarArchiveOutputStream(byteArrayOutputStream).use { tarArchiveOutputStream ->
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            absolutePaths.forEach { path ->
                val tarEntry = TarArchiveEntry(path.removeSuffix("/") + "/")
                tarArchiveOutputStream.putArchiveEntry(tarEntry)
                tarArchiveOutputStream.closeArchiveEntry()
            }
            // Writes the end-of-archive records; the bytes are read only after this inner block
            // has closed the tar stream.
            tarArchiveOutputStream.finish()
        }
        addTarArchiveToContainerImpl(
            containerId,
            "/",
            ByteArrayInputStream(byteArrayOutputStream.toByteArray())
        )
    }
}

internal fun addTarArchiveToContainerImpl(
	containerId: String,
	remotePath: String,
	tarInputStream: InputStream
) {
	// Takes ownership of the stream and closes it once the copy command returns.
	tarInputStream.use {
		dockerClient.copyArchiveToContainerCmd(containerId)
			.withRemotePath(remotePath)
			.withTarInputStream(it)
			.exec()
	}
}

/**
 * Decompresses the gzip layer while streaming, so Docker receives a plain tar that it extracts
 * under directoryPath.
 */
internal fun addTarGzArchiveToContainerImpl(
	containerId: String,
	directoryPath: String,
	tgzPath: Path
) {
	SystemFileSystem.source(tgzPath).buffered().asInputStream().use { tarGzInputStream ->
		GzipCompressorInputStream(tarGzInputStream).use { gzipCompressorInputStream ->
            addTarArchiveToContainerImpl(containerId, directoryPath, gzipCompressorInputStream)
		}
	}
}

internal fun createFileInContainerImpl(
	containerId: String,
	path: String,
	pathToBytes: Path
) {
	val fileMetadata = SystemFileSystem.metadataOrNull(pathToBytes)
	// Throws IllegalArgumentException when the source is missing or is not a regular file, e.g. a
	// directory.
	require(fileMetadata != null && fileMetadata.isRegularFile) { "'$pathToBytes' must be a regular file" }
	// The tar archive is staged in a temporary file before being uploaded
	val tempFile = TempPath()
	SystemFileSystem.sink(tempFile.path).buffered().asOutputStream().use { outputStream ->
		TarArchiveOutputStream(outputStream).use { tarArchiveOutputStream ->
			tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
			ContainerController.logger.trace(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Adding to tar: '$pathToBytes'" }
			// Only the immediate parent gets an entry: for "/etc/app/conf.yml" the archive holds
			// "/etc/app/" and then the file.
			Path(path).parent?.also { parentDir ->
				TarArchiveEntry("$parentDir/")
					.also { tarArchiveOutputStream.putArchiveEntry(it) }
				tarArchiveOutputStream.closeArchiveEntry()
			}
            // The tar header records the size before any data is written, so it is taken from the
            // file metadata and must match the bytes copied below.
            TarArchiveEntry(path)
				.also { it.size = fileMetadata.size }
				.also { tarArchiveOutputStream.putArchiveEntry(it) }
			SystemFileSystem.source(pathToBytes).buffered().asInputStream()
				.use { data -> data.transferTo(tarArchiveOutputStream) }
			tarArchiveOutputStream.closeArchiveEntry()
			tarArchiveOutputStream.finish()
		}
	}
    // Read back only after the tar stream above is closed, so the staged archive is complete.
    SystemFileSystem.source(tempFile.path).buffered().asInputStream()
        .use { addTarArchiveToContainerImpl(containerId, "/", it) }
}

/**
 * Same archive layout as the Path overload, but built entirely in memory from the given bytes.
 */
internal fun createFileInContainerImpl(
	containerId: String,
	path: String,
	bytes: ByteArray
) {
	ByteArrayOutputStream().use { byteArrayOutputStream ->
		TarArchiveOutputStream(byteArrayOutputStream).use { tarArchiveOutputStream ->
			tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
			Path(path).parent?.also { parentDir ->
				TarArchiveEntry("$parentDir/")
					.also { tarArchiveOutputStream.putArchiveEntry(it) }
				tarArchiveOutputStream.closeArchiveEntry()
			}
			TarArchiveEntry(path)
				.also { it.size = bytes.size.toLong() }
				.also { tarArchiveOutputStream.putArchiveEntry(it) }
			// Writes exactly bytes.size bytes, matching the size recorded in the entry header.
			tarArchiveOutputStream.write(bytes)
			tarArchiveOutputStream.closeArchiveEntry()
			tarArchiveOutputStream.finish()
		}
        addTarArchiveToContainerImpl(
            containerId, "/",
            ByteArrayInputStream(byteArrayOutputStream.toByteArray())
        )
	}
}

internal fun startContainerImpl(containerId: String) {
	dockerClient.startContainerCmd(containerId).exec()
}

/**
 * Blocks until the container exits and returns its exit status code.
 */
internal fun waitContainerImpl(containerId: String): Int =
	dockerClient.waitContainerCmd(containerId).start().awaitStatusCode()

internal fun removeContainerImpl(containerId: String) {
	dockerClient.removeContainerCmd(containerId).exec()
}

internal fun logContainerImpl(
	containerId: String,
	withStdOut: Boolean = true,
	withStdErr: Boolean = true
): RunLog {
	// Reassigned rather than mutated: every frame appends by allocating a new, larger array.
	var stdOut = ByteArray(0)
	var stdErr = ByteArray(0)
	// Reads the full log from the start and blocks until the stream ends.
	dockerClient.logContainerCmd(containerId)
		.withStdOut(withStdOut)
		.withStdErr(withStdErr)
		.withTailAll()
		.exec(object : ResultCallback.Adapter<Frame>() {
			override fun onNext(item: Frame?) {
				item?.apply {
					payload?.also {
						// Frames of any other stream type are logged as a warning and their
						// payload dropped.
						when (this.streamType) {
							StreamType.STDOUT -> stdOut += it
							StreamType.STDERR -> stdErr += it
							else -> ContainerController.logger.warn(throwable = null, marker = SarifLogger.Marker.EXECUTION) {
								"Received unexpected frame type while getting container log: ${this.streamType}"
							}
						}
					}
				}
				super.onNext(item)
			}
		}).awaitCompletion()
	return object : RunLog {
		// An empty stream is reported as null, not as an empty array.
		override val stdErr: ByteArray? = stdErr.takeIf { it.isNotEmpty() }
		override val stdOut: ByteArray? = stdOut.takeIf { it.isNotEmpty() }
	}
}

/**
 * Returns Docker's tar stream of the path; the caller owns it and must close it.
 */
fun copyArchiveFromContainer(containerId: String, path: String): InputStream =
	dockerClient.copyArchiveFromContainerCmd(containerId, path).exec()

internal fun getFilesFromContainerImpl(containerId: String, path: String): Collection<Pair<String, ByteArray>> {
	val fileContent = mutableListOf<Pair<String, ByteArray>>()
	// Entries are read one by one; readBytes consumes only the current entry's data before the
	// next entry is fetched.
	TarArchiveInputStream(copyArchiveFromContainer(containerId, path)).use { tarArchiveInputStream ->
		generateSequence { tarArchiveInputStream.nextEntry }
			.onEach { ContainerController.logger.trace(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Incoming tar entry: '${it.name}'" } }
			.forEach {
				// Directories and other non-file entries are skipped; file names are kept as they
				// appear in the archive.
				if (it.isFile) fileContent += it.name to tarArchiveInputStream.readBytes()
				else ContainerController.logger.trace(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Tar entry '${it.name}' is not a file, skipping..." }
			}
	}
	return fileContent
}

internal fun removeImageImpl(imageName: String) {
	// Never throws: a missing image is ignored silently and any other failure is only logged as a
	// warning.
	runCatching { dockerClient.removeImageCmd(imageName).exec() }.onFailure {
		if (it !is NotFoundException)
			ContainerController.logger.warn(it, SarifLogger.Marker.EXECUTION) { "Failed to remove image: '$imageName'" }
	}
}
