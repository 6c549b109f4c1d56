/*
 * Fetches a film's detail record by suspending on IptvModel.filmBilgisi and returning its result
 * unchanged.
 */
package dorlelin.tv

internal suspend fun loadFilmDetay(m: IptvModel, f: Film): FilmDetay? {
    return m.filmBilgisi(f)
}
