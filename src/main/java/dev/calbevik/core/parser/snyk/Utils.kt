/*
 * Builds package URL strings for vulnerability records, using Maven group and artifact when
 * present, otherwise a type derived from the package manager name.
 */
package dev.calbevik.core.parser.snyk

import dev.calbevik.core.parser.snyk.model.Vulnerability

object Utils {
    /**
     * Maven coordinates take precedence, and both forms end with "@" plus the version.
     */
    fun Vulnerability.toPurlString() = if (mavenModuleName != null)
        "pkg:maven/${mavenModuleName.groupId}/${mavenModuleName.artifactId}@$version"
    else
        "pkg:${snykPackageManagerToPurlType(packageManager)}/${packageName}@$version"

    /**
     * Prefix checks are case-insensitive and tried in order, so "debian:11" gives "deb/debian".
     * Otherwise only the leading letters are kept, so "abc2" gives "abc".
     */
    private fun snykPackageManagerToPurlType(packageManager: String): String = when {
        packageManager.startsWith("deb", ignoreCase = true) -> "deb/debian"
        packageManager.startsWith("ubuntu", ignoreCase = true) -> "deb/ubuntu"
        packageManager.startsWith("alpine", ignoreCase = true) -> "apk/alpine"
        else -> packageManager.takeWhile { it.isLetter() }
    }

}
