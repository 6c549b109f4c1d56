/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package dorlelin.kasa

internal class KasaEkraniItems10ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
