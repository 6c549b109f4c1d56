/*
 * Callback that sets acikDizi, switches sekme to DIZI, then clears genelArama.
 */
package dorlelin.tv

internal class GenelAramaDiziOpen(private val m: IptvModel, private val dizi: Dizi) :
  () -> Unit {
  override fun invoke() {
    m.acikDizi = dizi
    m.sekme = dorlelin.tv.IptvSekme.DIZI
    m.genelArama = ""
  }
}
