/*
 * Click action that selects its film by writing it into detay.
 */
package dorlelin.tv

import androidx.compose.runtime.MutableState

internal class FilmDetaySecListe(
    private val f: Film,
    private val detay: MutableState<Film?>
) : () -> Unit {
    override fun invoke() {
        detay.value = f
    }
}
