/*
 * A single stateless instance that ignores its argument and always yields null.
 */
package dorlelin.tv

// items için varsayılan: her öğe için null döndürür.
internal object NullKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
