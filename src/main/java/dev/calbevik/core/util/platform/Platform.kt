/*
 * Runtime targets, reported by PlatformUtils.currentPlatform for the running program.
 */
package dev.calbevik.core.util.platform

enum class Platform { JVM, JS }
