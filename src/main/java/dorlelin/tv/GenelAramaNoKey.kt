/*
 * Key function that ignores its item and always returns null.
 */
package dorlelin.tv

object GenelAramaNoKey : (Any?) -> Void? {
  override operator fun invoke(item: Any?) = null
}
