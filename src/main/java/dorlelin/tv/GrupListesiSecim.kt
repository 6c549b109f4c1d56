/*
 * A click handler that passes its fixed key to the selection callback.
 */
package dorlelin.tv

internal class GrupListesiSecim(
  private val sec: Function1<String, Unit>,
  private val anahtar: String
): Function0<Unit> {
  override fun invoke() {
    sec(anahtar)
  }
}
