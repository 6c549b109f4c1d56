/*
 * Holds one line of text with its size, boldness and priority.
 */
package dorlelin.etiket

internal class Satir(val metin: String, val boyut: Float, val kalin: Boolean, val oncelik: Int)
