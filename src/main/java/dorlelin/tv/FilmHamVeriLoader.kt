/*
 * Suspends to fetch a film's raw data text through IptvModel.filmHamVeri.
 */
package dorlelin.tv

internal suspend fun loadFilmHamVeri(m: IptvModel, f: Film): String {
    return m.filmHamVeri(f)
}
