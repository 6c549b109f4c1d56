/*
 * Maps a list index to a key by applying key to items[index].
 */
package dorlelin.kasa

internal class KasaEkraniItems10Key(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items[index])
}
