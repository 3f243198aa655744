/*
 * Pulls one image as one progress step: it shows the context on the bar, pulls with retries, and
 * then advances the bar.
 */
package dev.calbevik.core.cli

import com.github.ajalt.mordant.animation.progress.ThreadProgressTaskAnimator
import com.github.ajalt.mordant.animation.progress.advance

internal fun pullImageJob(
    progress: ThreadProgressTaskAnimator<String>,
    context: String,
    scan: CalbevikCli.Scan,
) {
    progress.update { this.context = context }

    CliFunctions.pullImageRetrying(
        context = context,
        retries = scan.retries,
    )

    // A pull that throws skips this line, so the bar does not advance.
    progress.advance()
}
