/*
 * A function object that returns null for whatever input it gets.
 */
package dorlelin.servis

object ServisTurYok : (Any?) -> Any? {
    override fun invoke(index: Any?): Nothing? = null
}
