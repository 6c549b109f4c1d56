/*
 * Turns a grid index into the content type of the film at that index.
 */
package dorlelin.tv

class FilmPanelIcerikTipi(
    private val contentType: (Film) -> Any?,
    private val items: List<Film>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
