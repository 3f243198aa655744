package dev.cytaza.packageurl

import io.konform.validation.Validation
import io.konform.validation.jsonschema.minLength
import io.konform.validation.jsonschema.pattern

/**
 * Konform validations of a [PackageUrlBasic] by the PURL rules: the scheme is always 'pkg', the
 * type is made of ASCII letters, digits, '.', '+' and '-' and does not start with a digit, the
 * name is not empty, and qualifier keys are lowercase ASCII letters, digits, '.', '-' and '_'
 * that do not start with a digit.
 */
object PackageUrlBasicValidation {
    private val typeRegex = Regex("^[a-zA-Z.+-][a-zA-Z0-9.+-]*$")
    private val qualifierKeyRegex = Regex("^[a-z.\\-_][a-z0-9.\\-_]*$")

    fun strictValidation(): Validation<PackageUrlBasic> = Validation {
        PackageUrlBasic::scheme {
            addConstraint("scheme must be 'pkg'") { it == "pkg" }
        }
        PackageUrlBasic::type {
            pattern(typeRegex) hint "type must be ASCII letters, digits, '.', '+' or '-' and not start with a digit"
        }
        PackageUrlBasic::name {
            minLength(1) hint "name must not be empty"
        }
        PackageUrlBasic::qualifiers ifPresent {
            addConstraint("qualifier keys must be lowercase ASCII letters, digits, '.', '-' or '_' and not start with a digit") { qualifiers ->
                qualifiers.keys.all { qualifierKeyRegex.matches(it) }
            }
        }
    }
}
