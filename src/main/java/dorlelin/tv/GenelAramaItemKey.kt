/*
 * Adapts a per-item key function into one indexed into items.
 */
package dorlelin.tv

class GenelAramaItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = key(items[index])
}
