/*
 * Pairs a value of any type with an unpack flag.
 */
package dev.calbevik.core.util.container.model

data class FileInfo(val pathOrContents: Any, val unpack: Boolean) {

}
