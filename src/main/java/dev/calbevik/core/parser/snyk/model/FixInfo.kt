/*
 * Serializable fix options for a finding; upgradePaths and nearestFixedInVersion may be missing
 * from decoded input, but all three flags are required.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class FixInfo(
    val isPatchable: Boolean,
    val upgradePaths: List<UpgradePath> = emptyList(),
    val isRuntime: Boolean,
    val isPinnable: Boolean,
    val nearestFixedInVersion: String? = null,
)
