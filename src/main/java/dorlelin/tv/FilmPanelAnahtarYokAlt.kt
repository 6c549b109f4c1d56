/*
 * Another function object that discards its argument and returns null every time.
 */
package dorlelin.tv

object FilmPanelAnahtarYokAlt : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
