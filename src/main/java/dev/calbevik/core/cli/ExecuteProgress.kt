/*
 * Starts a Mordant progress animation on its background thread by calling execute on the given
 * task animator.
 */
package dev.calbevik.core.cli

import com.github.ajalt.mordant.animation.progress.ThreadProgressTaskAnimator
import com.github.ajalt.mordant.animation.progress.execute

internal fun executeProgress(progress: ThreadProgressTaskAnimator<String>) = progress.execute()
