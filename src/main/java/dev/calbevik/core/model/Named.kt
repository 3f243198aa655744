package dev.calbevik.core.model

/**
 * Something known under a primary name and possibly other names.
 */
interface Named {
    /**
     * The primary name, normally the first of allNames.
     */
    val name: String

    /**
     * Every name this is known under, matched when recognising it by name.
     */
    val allNames: Collection<String>
}
