/*
 * Zero-argument callback that passes its Kanal to the model's kanalOynat.
 */
package dorlelin.tv

internal class GenelAramaKanalOynat(private val m: IptvModel, private val kanal: Kanal) :
  () -> Unit {
  override fun invoke() {
    m.kanalOynat(kanal)
  }
}
