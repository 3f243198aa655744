/*
 * Models one Snyk JSON test result, with required project and vulnerability fields plus optional
 * target, platform, Docker and nested application results of the same type.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer fails to decode input that lacks any field without a default, while the
 * five trailing fields fall back to null when absent.
 */
@Serializable
data class SnykJsonResult(
    val dependencyCount: Int,
    val filesystemPolicy: Boolean,
    val hasUnknownVersions: Boolean,
    val ignoreSettings: Map<String, Boolean>,
    val isPrivate: Boolean,
    val ok: Boolean,
    val org: String,
    val packageManager: String,
    val path: String,
    val policy: String,
    val projectName: String,
    val summary: String,
    val uniqueCount: Int,
    val vulnerabilities: List<Vulnerability>,
    val displayTargetFile: String? = null,
    val platform: String? = null,
    val targetFile: String? = null,
    val applications: List<SnykJsonResult>? = null,
    val docker: Docker? = null
)
