/*
 * A menu action that closes the menu and then toggles a group's lock behind the parent PIN.
 */
package dorlelin.tv

internal class GrupListesiKilitliAc(
  private val kapatMenu: Function0<Unit>,
  private val m: IptvModel,
  private val kilitliAc: Function1<Function0<Unit>, Unit>,
  private val tur: IcerikTuru,
  private val g: String
): Function0<Unit> {
  override fun invoke() {
    kapatMenu()
    // If no PIN is set, it only shows a message. Otherwise the toggle is handed to kilitliAc as
    // its callback.
    if(m.ayar.pinKarma == null) m.bilgi = "Önce Ayarlar'dan ebeveyn PIN'i belirleyin"
    else kilitliAc {
      m.kilitDegistir(tur, g)
    }
  }
}
