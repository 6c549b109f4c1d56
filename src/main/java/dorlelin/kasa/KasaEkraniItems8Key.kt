/*
 * Turns an item-based key function into an index-based one by reading items[index].
 */
package dorlelin.kasa

internal class KasaEkraniItems8Key(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items[index])
}
