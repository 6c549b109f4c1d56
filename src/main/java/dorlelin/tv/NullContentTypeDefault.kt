/*
 * A stateless singleton that ignores its argument and always yields null, shared by every caller.
 */
package dorlelin.tv

// Bkz. [NullKeyDefault].
internal object NullContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
