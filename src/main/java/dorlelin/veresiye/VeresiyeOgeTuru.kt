/*
 * Turns a per-summary content-type function into an index-based one through items[index]; the
 * index must be in range.
 */
package dorlelin.veresiye

internal class VeresiyeOgeTuru(private val contentType: (CariOzet) -> Any, private val items: List<CariOzet>) : (Int) -> Any {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
