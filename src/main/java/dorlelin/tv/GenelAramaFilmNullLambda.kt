/*
 * A function object that ignores its argument and always returns null.
 */
package dorlelin.tv

object GenelAramaFilmNullLambda: Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
