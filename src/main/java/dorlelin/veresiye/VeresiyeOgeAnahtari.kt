/*
 * Turns a per-summary key function into an index-based one through items[index]; the index must be
 * in range.
 */
package dorlelin.veresiye

internal class VeresiyeOgeAnahtari(private val key: (CariOzet) -> Any, private val items: List<CariOzet>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
