/*
 * Checks how issue identifiers are sorted by kind: which one becomes the primary id, which ones
 * count as scanner-assigned, and how known ids are pulled out of free text and nested JSON. Each
 * test calls the Extensions helpers or IssueTaxonomy functions directly on small issues built by
 * the issue helper.
 */
package dev.calbevik.core.model.taxonomy

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.taxonomy.Extensions.getPrimaryId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class IssueTaxonomyTest {

    /**
     * Only the identifier set varies, so summary and detector play no part in any result below.
     */
    private fun issue(vararg ids: String) = Issue("summary", setOf("scanner"), identifiers = ids.toSet())

    @Test
    fun `the most primary kind gives the primary id`() {
        // The expected results rank CVE over GHSA over CWE; an id of no known kind, such as a rule
        // name, yields an empty list and is never used as a fallback.
        assertEquals(listOf("CVE-2021-44228"), issue("GHSA-jfh8-c2jp-5v3q", "CVE-2021-44228", "CWE-502").getPrimaryId())
        assertEquals(listOf("GHSA-jfh8-c2jp-5v3q"), issue("CWE-502", "GHSA-jfh8-c2jp-5v3q", "my-rule").getPrimaryId())
        assertEquals(listOf("CWE-79"), issue("python.flask.xss", "CWE-79").getPrimaryId())
        assertEquals(emptyList(), issue("python.flask.xss").getPrimaryId())
    }

    @Test
    fun `scanner-assigned ids go to the scanner column`() {
        val issue = issue("SNYK-JS-LODASH-567746", "CVE-2020-8203", "XRAY-123456")
        // Compared as sets because the order of scanner ids is not asserted.
        assertEquals(setOf("SNYK-JS-LODASH-567746", "XRAY-123456"), Extensions.getScannerIssueId(issue).toSet())
        assertEquals(listOf("CVE-2020-8203"), Extensions.getPrimaryId(issue))
        assertEquals(IssueTaxonomy.UNKNOWN, IssueTaxonomy.fromIssueId("lodash"))
        // With the flag passed as true, the result holds only the CVE entry; lodash, which maps to
        // UNKNOWN on its own one line above, is left out.
        assertEquals(mapOf("CVE-2020-8203" to IssueTaxonomy.CVE), IssueTaxonomy.fromIssueId(listOf("lodash", "CVE-2020-8203"), true))
    }

    @Test
    fun `ids are found in text and in property bags`() {
        // The text wraps ids in punctuation and adds a lookalike XCVE token, which must not appear
        // in the result.
        assertEquals(setOf("CVE-2022-1234", "GHSA-2345-6789-cfgh"),
            IssueTaxonomy.extractKnownIds("Fixes CVE-2022-1234 (GHSA-2345-6789-cfgh), not XCVE-2022-1"))
        val bag = Json.decodeFromString<JsonObject>("""{"cwe":["CWE-89"],"nested":{"ids":"SNYK-PYTHON-DJANGO-1"},"score":7.5}""")
        // Ids are gathered from an array, from a plain string inside a nested object, and never
        // from the numeric score.
        assertEquals(setOf("CWE-89", "SNYK-PYTHON-DJANGO-1"), IssueTaxonomy.processJsonObjectForIds(bag))
    }
}
