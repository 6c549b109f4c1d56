/*
 * Turns an index into contentType(list[i]); an out-of-range index throws.
 */
package dorlelin.ekran

internal class IkinciIcerikTuru(private val contentType: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(list[i]) }
