/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package dorlelin.ekran

/** Dizindeki ögenin anahtarını verir. */
internal class AramaSonuclariCariAnahtar(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
