/*
 * Pairs a note's ad with its metin text, both plain strings.
 */
package dorlelin.ekran

data class PanoNot(val ad: String, val metin: String)
