package dev.calbevik.core.util.platform

import kotlin.concurrent.thread
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

internal fun getCurrentPlatformImpl(): Platform = Platform.JVM

internal fun getCurrentOsImpl(): OperatingSystem =
    if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) OperatingSystem.WINDOWS
    else OperatingSystem.POSIX

/**
 * Runs [command] with [environment] added to this process's environment and waits for it. Both
 * streams are read while it runs; an empty stream is reported as null.
 */
internal fun executeProcessImpl(command: Collection<String>, environment: Map<String, String>): ProcessRunResult {
    val process = ProcessBuilder(command.toList()).apply { environment().putAll(environment) }.start()
    process.outputStream.close()
    var stdErr = ByteArray(0)
    val stdErrReader = thread { stdErr = process.errorStream.readBytes() }
    val stdOut = process.inputStream.readBytes()
    stdErrReader.join()
    return ProcessRunResult(
        exitCode = process.waitFor(),
        stdErr = stdErr.takeIf { it.isNotEmpty() },
        stdOut = stdOut.takeIf { it.isNotEmpty() },
    )
}

internal fun getEnvImpl(name: String): String? = System.getenv(name)

internal fun relativizePathImpl(path: Path, base: Path): String {
    val absolute = { p: Path -> java.nio.file.Path.of(SystemFileSystem.resolve(p).toString()) }
    return absolute(base).relativize(absolute(path)).toString()
}
