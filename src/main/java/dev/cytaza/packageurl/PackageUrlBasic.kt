/*
 * Models a package URL made of type, namespace, name, version, qualifiers and subpath. The private
 * constructor normalizes each component. It then builds the canonical and coordinate strings from
 * the normalized values and runs strict validation, which sets isValid and logs a warning on
 * failure. Instances come from the Builder, the inline build DSL, or parse. parse splits the
 * string from the right (subpath, qualifiers, scheme, type, version, name, namespace) and can
 * throw when validation fails. Equality and hashing depend only on the canonical string.
 */
package dev.cytaza.packageurl

import io.github.oshai.kotlinlogging.KotlinLogging
import io.konform.validation.Valid
import net.thauvin.erik.urlencoder.UrlEncoderUtil

/**
 * A class representing "Package URL", or "PURL", which is an URL string used to
 * identify and locate a software package, a concept detached from the underlying
 * transport protocol. See https://github.com/package-url/purl-spec
 * PURL is composed from the following components:
 *  - scheme: the URL scheme, always 'pkg'
 *  - type: the package type or protocol, such as bower, npm, nuget, gem, pypi,
 *  - namespace: some name prefix such as a Maven groupid, a Composer namespace
 *  - name
 *  - version
 *  - qualifiers: extra qualifying data for a package; all keys must be lowercase
 *  - subpath: extra subpath within a package, relative to the package root
 */
class PackageUrlBasic private constructor(
    namespace: String?,
    type: String,
    name: String,
    version: String?,
    qualifiers: Map<String, String>?,
    subpath: String?
) {

    val scheme: String = SCHEME

    val type: String = type.lowercase()

    /**
     * Only leading and trailing slashes are removed; for example "/lodash/" becomes "lodash",
     * while inner slashes stay.
     */
    val name: String = name.trim('/')

    val version: String? = version

    /**
     * Outer slashes are stripped and a blank result becomes null, so "/" yields no namespace at
     * all.
     */
    val namespace: String? = namespace?.trim('/')
        ?.split('/')
        ?.joinToString("/")
        ?.takeIf { it.isNotBlank() }

    /**
     * Keys are lowercased and trimmed, values are trimmed, and pairs with a blank key or value are
     * dropped. The pairs are then sorted by key so canonical output is stable; {"B":"1"," a ":"x"}
     * becomes {a=x, b=1}. Keys that collide after lowercasing keep the later pair, and an empty
     * map becomes null.
     */
    val qualifiers: Map<String, String>? = qualifiers
        ?.map { it.key.lowercase().trim() to it.value.trim() }
        ?.filter { it.first.isNotBlank() && it.second.isNotBlank() }
        ?.sortedBy { it.first }
        ?.associate { it.first to it.second }
        ?.takeIf { it.isNotEmpty() }

    /**
     * Lowercases, then drops empty, "." and ".." segments; " ./A//b/.. " becomes "a/b", and
     * nothing left yields null.
     */
    val subpath: String? = subpath?.trim()
        ?.lowercase()
        ?.split('/')
        ?.filterNot { it.isBlank() || it == "." || it == ".." }
        ?.joinToString("/")
        ?.takeIf { it.isNotEmpty() }

    /**
     * Must stay below every component field, because initializers run in declaration order and
     * canonicalize reads those fields.
     */
    val canonical: String = canonicalize()

    val coordinates: String = canonicalize(coordinatesOnly = true)

    val isValid: Boolean

    /**
     * Runs after canonical is set, so the warning can print it; validate receives this object
     * while it is still being constructed.
     */
    init {
        val validationResult = PackageUrlBasicValidation.strictValidation().validate(this)
        isValid = validationResult is Valid
        if (validationResult !is Valid) {
            logger.warn {
                // Built inside the logging lambda, so the error text is only assembled when warn
                // is enabled.
                val errors = validationResult.errors.joinToString("\n") { it.message }
                "The PURL '$canonical' has failed the following validations:\n$errors"
            }
        }
    }

    /**
     * Builder class for [PackageUrlBasic].
     */
    class Builder(private val type: String, private val name: String) {
        private var version: String? = null
        private var namespace: String? = null
        private var qualifiers: Map<String, String>? = null
        private var subpath: String? = null

        fun version(version: String?) = apply { this.version = version }
        fun namespace(namespace: String?) = apply { this.namespace = namespace }
        fun qualifiers(qualifiers: Map<String, String>?) = apply {
            this.qualifiers = qualifiers
        }
        fun subpath(subpath: String?) = apply { this.subpath = subpath }
        /**
         * Without an explicit namespace, a slashed name is split at its last slash:
         * "org/apache/commons" gives namespace "org/apache" and name "commons". With a namespace
         * set, the name is passed as is.
         */
        fun build(): PackageUrlBasic = if (namespace == null && name.contains('/'))
            PackageUrlBasic(
                namespace = name.substringBeforeLast('/'),
                type,
                name = name.substringAfterLast('/'),
                version,
                qualifiers,
                subpath
            )
        else
            PackageUrlBasic(namespace, type, name, version, qualifiers, subpath)
    }

    override fun toString(): String = canonical

    /**
     * Emits scheme:type/namespace/name@version?qualifiers#subpath. Namespace and subpath segments
     * are encoded one by one, so their slashes stay literal separators.
     */
    private fun canonicalize(coordinatesOnly: Boolean = false): String = buildString {
        append(scheme)
        append(':')
        append(type)
        append('/')
        if (null != namespace) {
            append(namespace
                .split('/')
                .joinToString("/") { UrlEncoderUtil.encode(it) })
            append('/')
        }
        append(UrlEncoderUtil.encode(name))
        if (null != version) {
            append('@')
            append(UrlEncoderUtil.encode(version))
        }
        if (!coordinatesOnly) {
            if (null != qualifiers) {
                append('?')
                // Keys are written unencoded because the constructor already lowercased and sorted
                // them; only values are encoded.
                append(qualifiers.entries.joinToString("&") { "${it.key}=${UrlEncoderUtil.encode(it.value)}" })
            }
            if (null != subpath) {
                append('#')
                append(subpath
                    .split('/')
                    .joinToString("/") { UrlEncoderUtil.encode(it) })
            }
        }
    }

    /**
     * Two instances from different raw input are equal when they normalize to the same canonical
     * string.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PackageUrlBasic
        return this.canonical == other.canonical
    }

    override fun hashCode(): Int {
        return canonical.hashCode()
    }

    companion object {

        private const val SCHEME: String = "pkg"
        private val logger = KotlinLogging.logger {}

        /**
         * Usage example: build("maven", "commons-io") { namespace("commons-io"); version("2.6") }.
         */
        inline fun build(type: String, name: String, block: Builder.() -> Unit = {}): PackageUrlBasic {
            return Builder(type, name).apply(block).build()
        }

        /**
         * Construct a PURL from a string. A grammar is available at
         * https://github.com/package-url/purl-spec/blob/master/purl-specification.md#the-package-url-grammar
         * @param purl the package URL string to be parsed
         * @param strict if true, then throw when the parsed PURL fails validation
         */
        fun parse(purl: String, strict: Boolean = true): PackageUrlBasic {
            logger.trace { "purl = '$purl'" }
            // subpath
            val subSegments = purl
                .substringAfterLast('#', "")
                .trim('/')
            // Segments are filtered before decoding, and a missing '#' yields "" and therefore a
            // null subpath.
            val subpath = subSegments.split('/')
                .filterNot { it.isBlank() || it == "." || it == ".." }
                .joinToString("/") { UrlEncoderUtil.decode(it) }
                .takeIf { it.isNotBlank() }
            logger.trace { "subpath = '$subpath'" }
            // qualifiers
            val purlWithoutSubpath = purl.substringBeforeLast('#')
            if (purlWithoutSubpath.isBlank()) throw IllegalArgumentException("Malformed PackageURL")
            // Without a '?' this parses a single empty pair, which the blank filter removes. A
            // pair lacking '=' gets an empty key and is dropped, and a repeated key keeps its last
            // value.
            val rawQualifiers = purlWithoutSubpath
                .substringAfterLast('?', "")
                .split('&')
                .associate {
                    val key = it
                        .substringBefore('=', "")
                        .lowercase()
                    val value = UrlEncoderUtil.decode(
                        it.substringAfter('=', "")
                    )
                    key to value
                }
            val qualifiers = rawQualifiers
                .filter { it.value.isNotBlank() && it.key.isNotBlank() }
                .takeIf { it.isNotEmpty() }
            logger.trace { "qualifiers = '$qualifiers'" }
            // scheme
            val purlWithoutQualifiers = purlWithoutSubpath.substringBeforeLast('?')
            if (purlWithoutQualifiers.isBlank()) throw IllegalArgumentException("Malformed PackageURL")
            // With no ':' this returns "pkg", so the scheme check passes, but the type step below
            // then sees an empty string and throws.
            val scheme = purlWithoutQualifiers
                .substringBefore(':', SCHEME)
            logger.trace { "scheme = '$scheme'" }
            if (scheme != SCHEME) throw IllegalArgumentException("Malformed PackageURL: scheme must always be 'pkg'")
            // type
            val purlStartingWithType = purlWithoutQualifiers
                .substringAfter(':', "")
                .trim('/')
            if (purlStartingWithType.isBlank()) throw IllegalArgumentException("Malformed PackageURL")
            // The type is not lowercased here because the constructor does that.
            val type = purlStartingWithType.substringBefore('/')
            logger.trace { "type = '$type'" }
            // version
            val purlStartingWithName = purlStartingWithType.substringAfter('/', "")
            if (purlStartingWithName.isBlank()) throw IllegalArgumentException("Malformed PackageURL")
            // Only the text after the last '@' counts as the version; a missing or empty version
            // becomes null.
            val version = purlStartingWithName
                .substringAfterLast('@', "")
                .takeIf { it.isNotBlank() }
                ?.let { UrlEncoderUtil.decode(it) }
            logger.trace { "version = '$version'" }
            // name
            val nameSegments = purlStartingWithName.substringBeforeLast('@')
            if (nameSegments.isBlank()) throw IllegalArgumentException("Malformed PackageURL")
            val name = UrlEncoderUtil.decode(nameSegments.substringAfterLast('/'))
            logger.trace { "name = '$name'" }
            // namespace
            val namespaceSegments = nameSegments.substringBeforeLast('/', "")
            // Empty segments are dropped, so "a//b" becomes namespace "a/b".
            val namespace = if (namespaceSegments.isNotBlank())
                namespaceSegments.split('/')
                    .filterNot { it.isBlank() }
                    .joinToString("/") { UrlEncoderUtil.decode(it) }
            else
                null
            logger.trace { "namespace = '$namespace'" }
            // The constructor normalizes again. Non-strict callers get the object even if it
            // failed validation and must check isValid themselves.
            val purlRecord = PackageUrlBasic(namespace, type, name, version, qualifiers, subpath)
            if (strict && !purlRecord.isValid) throw IllegalArgumentException("'$purl' failed validation")
            return purlRecord
        }
    }
}
