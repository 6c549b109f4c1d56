/*
 * Toggles the lock on one group of the given content type in the model.
 */
package dorlelin.tv

internal class GrupListesiKilidiDegistir(
  private val m: IptvModel,
  private val tur: IcerikTuru,
  private val g: String
): Function0<Unit> {
  override fun invoke() {
    m.kilitDegistir(tur, g)
  }
}
