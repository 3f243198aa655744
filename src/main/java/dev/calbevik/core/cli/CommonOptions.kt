/*
 * Groups options that commands share under one help heading.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.parameters.groups.OptionGroup
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.help
import com.github.ajalt.clikt.parameters.options.option

class CommonOptions : OptionGroup("Common Options") {
    /**
     * Stays false unless --verbose is given.
     */
    val verbose by option().flag(default = false).help("Show logs in the terminal")
}
