/*
 * Adapts a per-pair content-type function to the position-based lookup that lazy lists use.
 */
package dorlelin.tv

// Bkz. [PairKeyWrapper].
internal class PairContentTypeWrapper(private val ct: (Pair<String, Int>) -> Any?, private val list: List<Pair<String, Int>>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = ct(list[p1])
}
