/*
 * Does the same lookup by index, but the key may be null.
 */
package dorlelin.servis

import dorlelin.veri.Servis

class ServisTurErisimi(
    private val anahtar: (Servis) -> Any?,
    private val liste: List<Servis>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = anahtar(liste[i])
}
