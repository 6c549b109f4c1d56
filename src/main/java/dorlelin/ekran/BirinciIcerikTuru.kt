/*
 * Maps an index to contentType(list[i]); an index outside list throws.
 */
package dorlelin.ekran

internal class BirinciIcerikTuru(private val contentType: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(list[i]) }
