/*
 * Turns a per-item key function into an index-based one through items[index]; the index must be in
 * range.
 */
package dorlelin.veresiye

internal class CariDetayOgeAnahtari(private val key: (HareketOgesi) -> Any, private val items: List<HareketOgesi>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
