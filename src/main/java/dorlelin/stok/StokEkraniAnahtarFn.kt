/*
 * Turns an item-based key selector into one looked up by list index.
 */
package dorlelin.stok

// Dizindeki öğenin anahtarını verir.
internal class StokEkraniAnahtarFn(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
