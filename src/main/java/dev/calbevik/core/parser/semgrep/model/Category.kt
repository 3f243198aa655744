/*
 * Maps each JSON category string to an enum constant holding its generic issue type; five
 * categories map to CODE_QUALITY.
 */
package dev.calbevik.core.parser.semgrep.model

import dev.calbevik.core.model.generic.IssueType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Category(val generic: IssueType?) {
    /**
     * Security is the only category with null as its generic type.
     */
    @SerialName("security") SECURITY(null),

    @SerialName("correctness") CORRECTNESS(IssueType.CODE_QUALITY),

    @SerialName("best-practice") BEST_PRACTICE(IssueType.CODE_QUALITY),

    @SerialName("performance") PERFORMANCE(IssueType.CODE_QUALITY),

    @SerialName("maintainability") MAINTAINABILITY(IssueType.CODE_QUALITY),

    @SerialName("portability") PORTABILITY(IssueType.CODE_QUALITY);
}
