/*
 * Index-based wrapper that applies contentType to items[index]; an index outside items throws.
 */
package dorlelin.stok

// Dizindeki öğenin içerik tipini verir.
internal class StokEkraniIcerikTipiFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
