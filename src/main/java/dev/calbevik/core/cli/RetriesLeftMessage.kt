/*
 * Builds an error message lazily, reading the shared counter each time it is invoked.
 */
package dev.calbevik.core.cli

import kotlin.jvm.internal.Ref

class RetriesLeftMessage(val retriesLeft: Ref.IntRef): () -> Any?  {
    override fun invoke(): Any? = "Error. Retries left: ${retriesLeft.element}"
}
