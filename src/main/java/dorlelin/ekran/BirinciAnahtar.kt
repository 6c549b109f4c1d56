/*
 * Maps an index to key(list[i]); an index outside list throws.
 */
package dorlelin.ekran

internal class BirinciAnahtar(private val key: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(list[i]) }
