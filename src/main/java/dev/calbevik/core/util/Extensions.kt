package dev.calbevik.core.util

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Message
import dev.calbevik.core.model.sarif.MultiformatMessageString
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.Scanner
import dev.calbevik.core.model.taxonomy.TargetType
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.Instant

object Extensions {

    /**
     * Generates a plain text message for the receiver if possible. Otherwise, returns `null`.
     */
    fun MultiformatMessageString.getPlainText(): String? =
        if (text.isNotBlank()) text else markdown?.let { if (it.isBlank()) null else CommonUtils.markdownToPlainText(it) }

    /**
     * Generates a plain text message for the receiver if possible. Otherwise, returns `null`.
     */
    fun Message.getPlainText(): String? =
        if (!text.isNullOrBlank()) text else markdown?.let { if (it.isBlank()) null else CommonUtils.markdownToPlainText(it) }

    /**
     * Returns whether the receiver parser supports given run for parsing, or not.
     * @see CommonUtils.parserSupports
     */
    fun ReportParser.supports(run: Run): Boolean = CommonUtils.parserSupports(this, run)

    /**
     * Returns whether the receiver scanner supports given target type or not.
     */
    infix fun Scanner.supports(type: TargetType): Boolean = type in supportedTargets

    /**
     * Parses the raw bytes into the parser's own report model first, then converts that model to
     * generic issues.
     */
    fun ReportParser.parseToGeneric(originalReport: ByteArray, extraInfo: RunExtraInfo? = null): Collection<Issue> =
        originalToGeneric(parseToOriginal(originalReport), extraInfo)

    /**
     * Returns whether the receiver is blank or not.
     */
    fun ByteArray.isBlank(): Boolean = decodeToString().isBlank()

    /**
     * Combines the [Collection] from the receiver pair.
     */
    fun <T> Pair<Collection<T>, Collection<T>>.combined(): List<T> = first + second

    /**
     * Combines the first element and the [Collection] from the receiver pair.
     */
    @JvmName("combinedWithMain")
    fun <T> Pair<T, Collection<T>>.combined(): List<T> = listOf(first) + second

    /**
     * Zero-padded, with no fractional seconds; built once and reused by display().
     */
    private val localDateTimeDisplayFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        year(); char('-'); monthNumber(); char('-'); day(); char(' ')
        hour(); char(':'); minute(); char(':'); second()
    }
    /**
     * Uses the host's default time zone, so the same instant can print differently on other
     * machines.
     */
    fun Instant.display(): String = toLocalDateTime(TimeZone.currentSystemDefault()).format(localDateTimeDisplayFormat)

    private val localTimeDisplayFormat: DateTimeFormat<LocalTime> = LocalTime.Format {
        hour(); char(':'); minute(); char(':'); second()
    }
    /**
     * Drops the date, giving for example "09:07:03".
     */
    fun Instant.displayTime(): String =
        toLocalDateTime(TimeZone.currentSystemDefault()).time.format(localTimeDisplayFormat)

    /**
     * Accepts an optional 0x or 0X prefix and at least one hex digit, so an empty string fails.
     * The prefix counts toward the length checks below.
     */
    fun String.isHexString(): Boolean = matches(Regex("^(0[xX])?[A-Fa-f0-9]+$"))
    fun String.isSha256(): Boolean = length == 64 && isHexString()
    fun String.isSha1(): Boolean = length == 40 && isHexString()
    /**
     * Accepts full 40-character ids and abbreviated ones of 7 to 39 characters; 64-character
     * SHA-256 ids are rejected.
     */
    fun String.isCommitId(): Boolean = isSha1() || (length in 7..39 && isHexString())

    fun Collection<String>.toJsonArray(): JsonArray = JsonArray(map { JsonPrimitive(it) })
}
