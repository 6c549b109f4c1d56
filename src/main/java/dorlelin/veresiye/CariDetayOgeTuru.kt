/*
 * Turns a per-item content-type function into an index-based one through items[index]; the index
 * must be in range.
 */
package dorlelin.veresiye

internal class CariDetayOgeTuru(private val contentType: (HareketOgesi) -> Any, private val items: List<HareketOgesi>) : (Int) -> Any {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
