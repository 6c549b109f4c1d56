/*
 * Turns a list index into the key function's result for that item.
 */
package dorlelin.tv

class GenelAramaDiziItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>
): Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
