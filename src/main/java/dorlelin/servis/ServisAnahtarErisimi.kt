/*
 * Turns a key function on a Servis into a key lookup by list index.
 */
package dorlelin.servis

import dorlelin.veri.Servis

class ServisAnahtarErisimi(
    private val anahtar: (Servis) -> Any,
    private val liste: List<Servis>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = anahtar(liste[i])
}
