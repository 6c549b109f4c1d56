/*
 * Turns an index into key(list[i]); an out-of-range index throws.
 */
package dorlelin.ekran

internal class IkinciAnahtar(private val key: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(list[i]) }
