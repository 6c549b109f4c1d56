/*
 * Adapts a per-item content-type function into one indexed into items.
 */
package dorlelin.tv

class GenelAramaItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
