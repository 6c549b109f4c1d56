/*
 * Lets a per-pair key function serve a lazy list that looks up items by position.
 */
package dorlelin.tv

// Bkz. [TripleKeyWrapper] — (grup, adet) çiftleri sürümü.
internal class PairKeyWrapper(private val k: (Pair<String, Int>) -> Any?, private val list: List<Pair<String, Int>>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = k(list[p1])
}
