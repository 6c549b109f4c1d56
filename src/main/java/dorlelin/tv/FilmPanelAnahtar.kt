/*
 * Maps a grid index to the key of the film at that index.
 */
package dorlelin.tv

class FilmPanelAnahtar(
    private val key: (Film) -> Any,
    private val items: List<Film>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items.get(p1))
    }
}
