package dev.calbevik.core.model.metadata

/**
 * Aliases are used when a project may be known under different names.
 */
interface Aliased {

    /**
     * Held as a set, so each alternative name is kept only once.
     */
    val aliases: Set<String>

}
