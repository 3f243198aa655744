/*
 * Host operating system families, as returned by PlatformUtils.currentOs.
 */
package dev.calbevik.core.util.platform

enum class OperatingSystem {
    WINDOWS, POSIX, BROWSER
}
