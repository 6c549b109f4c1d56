/*
 * Callback that sets acikFilm, switches sekme to FILM, then clears genelArama.
 */
package dorlelin.tv

internal class GenelAramaFilmOpen(private val m: IptvModel, private val film: Film) :
  () -> Unit {
  override fun invoke() {
    m.acikFilm = film
    m.sekme = dorlelin.tv.IptvSekme.FILM
    m.genelArama = ""
  }
}
