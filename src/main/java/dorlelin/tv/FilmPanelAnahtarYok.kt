/*
 * Function object that ignores its argument and always returns null.
 */
package dorlelin.tv

object FilmPanelAnahtarYok : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
