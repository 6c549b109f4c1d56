/*
 * The same position-to-triple adaptation as the key wrapper, applied to a content-type function.
 */
package dorlelin.tv

// Bkz. [TripleKeyWrapper].
internal class TripleContentTypeWrapper(private val ct: (Triple<String, String, Int>) -> Any?, private val list: List<Triple<String, String, Int>>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = ct(list[p1])
}
