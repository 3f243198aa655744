/*
 * Orders pairs by their string key, ignoring case, and never compares the second value.
 */
package dev.calbevik.core.cli

class ExtractComponentVersionsComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>) =
        compareValues(a.first.lowercase(), b.first.lowercase())
}
