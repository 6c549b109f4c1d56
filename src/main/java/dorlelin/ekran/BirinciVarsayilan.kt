/*
 * A one-argument function that ignores its input and always returns null.
 */
package dorlelin.ekran

internal object BirinciVarsayilan : (Any?) -> Nothing? { override fun invoke(i: Any?): Nothing? = null }
