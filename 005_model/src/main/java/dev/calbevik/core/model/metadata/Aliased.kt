package dev.calbevik.core.model.metadata

interface Aliased {
    /**
     * Being a Set, aliases that are equal by name and version are kept once.
     */
    val aliases: Set<BasicProjectInfo>
}
