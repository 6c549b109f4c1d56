/*
 * Turns an item-based content type function into an index-based one by reading items[index] first.
 */
package dorlelin.kasa

internal class KasaEkraniItems8ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
