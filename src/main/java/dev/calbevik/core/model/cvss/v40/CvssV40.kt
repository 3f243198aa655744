/*
 * Holds one CVSS v4.0 record as a serializable value: the version and the raw vector string are
 * required, and every metric, from base through supplemental, is an optional typed field. The
 * class stores the vector string and the metric fields side by side and does not derive one from
 * the other.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses each property name as its key, so Safety, Automatable and Recovery
 * keep their capital letters. A missing metric decodes to its null default, while a missing
 * version or vectorString fails decoding. Modified subsequent confidentiality has its own type,
 * separate from the one integrity and availability share.
 */
@Serializable
data class CvssV40(
    val version: CvssV40Version,
    val vectorString: String,

    // Base Metrics
    val attackVector: AttackVectorType? = null,
    val attackComplexity: AttackComplexityType? = null,
    val attackRequirements: AttackRequirementsType? = null,
    val privilegesRequired: PrivilegesRequiredType? = null,
    val userInteraction: UserInteractionType? = null,
    val vulnConfidentialityImpact: VulnCiaType? = null,
    val vulnIntegrityImpact: VulnCiaType? = null,
    val vulnAvailabilityImpact: VulnCiaType? = null,
    val subConfidentialityImpact: SubCiaType? = null,
    val subIntegrityImpact: SubCiaType? = null,
    val subAvailabilityImpact: SubCiaType? = null,

    // Threat Metrics
    val exploitMaturity: ExploitMaturityType? = null,

    // Environmental Metrics
    val confidentialityRequirement: CiaRequirementType? = null,
    val integrityRequirement: CiaRequirementType? = null,
    val availabilityRequirement: CiaRequirementType? = null,

    // Modified Base Metrics
    val modifiedAttackVector: ModifiedAttackVectorType? = null,
    val modifiedAttackComplexity: ModifiedAttackComplexityType? = null,
    val modifiedAttackRequirements: ModifiedAttackRequirementsType? = null,
    val modifiedPrivilegesRequired: ModifiedPrivilegesRequiredType? = null,
    val modifiedUserInteraction: ModifiedUserInteractionType? = null,
    val modifiedVulnConfidentialityImpact: ModifiedVulnCiaType? = null,
    val modifiedVulnIntegrityImpact: ModifiedVulnCiaType? = null,
    val modifiedVulnAvailabilityImpact: ModifiedVulnCiaType? = null,
    val modifiedSubConfidentialityImpact: ModifiedSubCType? = null,
    val modifiedSubIntegrityImpact: ModifiedSubIaType? = null,
    val modifiedSubAvailabilityImpact: ModifiedSubIaType? = null,

    // Supplemental Metrics
    val Safety: SafetyType? = null,
    val Automatable: AutomatableType? = null,
    val Recovery: RecoveryType? = null,
    val valueDensity: ValueDensityType? = null,
    val vulnerabilityResponseEffort: VulnerabilityResponseEffortType? = null,
    val providerUrgency: ProviderUrgencyType? = null,
)
