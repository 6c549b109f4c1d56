/*
 * On invoke, detay is set to the film, the same selection the list variant makes.
 */
package dorlelin.tv

import androidx.compose.runtime.MutableState

internal class FilmDetaySecKart(
    private val f: Film,
    private val detay: MutableState<Film?>
) : () -> Unit {
    override fun invoke() {
        detay.value = f
    }
}
