/*
 * A menu action that closes the menu first and then hides one group of the given type, passing
 * true to gizle.
 */
package dorlelin.tv

internal class GrupListesiGizle(
  private val kapatMenu: Function0<Unit>,
  private val m: IptvModel,
  private val tur: IcerikTuru,
  private val g: String
): Function0<Unit> {
  override fun invoke() {
    kapatMenu()
    m.gizle(tur, g, true)
  }
}
