/*
 * Turns a list index into the content-type function's result for that item.
 */
package dorlelin.tv

class GenelAramaDiziItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>
): Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
