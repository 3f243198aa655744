/*
 * Reads a Snyk API token from the Snyk configstore JSON file under the user's home directory,
 * returning null whenever it cannot be found or read.
 */
package dev.calbevik.guesswork

import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.platform.PlatformUtils

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Paths

import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.readText

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object Environment {
    private val logger = KotlinLogging.logger { }

    fun getSnykToken(): String? {
        val home = PlatformUtils.getEnv("HOME") ?: return null
        val snykConfigFile = Paths.get(home, ".config", "configstore", "snyk.json")
        // A missing or unreadable config file returns null quietly, before any warning is logged.
        if (!snykConfigFile.exists() || !snykConfigFile.isReadable()) return null
        logger.warn { "Attempting to get Snyk token from configuration file located at path '$snykConfigFile'" }
        val token = runCatching {
            val snykConfig = CommonUtils.defaultJson.decodeFromString<JsonObject>(snykConfigFile.readText())
            // A missing "api" key gives null without the failure warning, while a non-primitive
            // value throws and is caught below.
            snykConfig["api"]?.jsonPrimitive?.content ?: return@runCatching null
        }.onFailure {
            logger.warn { "Could not read api key value from Snyk config file" }
        }
        // Any read or parse failure ends up here as null.
        return token.getOrNull()
    }
}
