/*
 * Click action that calls m.ayar.devamSil for pid and the film id, then increments yenile so
 * readers of that state recompose.
 */
package dorlelin.tv

import androidx.compose.runtime.MutableState

internal class FilmDevamSil(
    private val m: IptvModel,
    private val pid: String,
    private val f: Film,
    private val yenile: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        m.ayar.devamSil(pid, f.id)
        yenile.value = yenile.value + 1
    }
}
