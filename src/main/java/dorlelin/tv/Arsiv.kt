/*
 * Immutable record holding an Int and two strings that default to empty.
 */
package dorlelin.tv

data class Arsiv(val gun: Int, val tur: String = "", val kaynak: String = "")
