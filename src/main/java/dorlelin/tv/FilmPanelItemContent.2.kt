/*
 * Draws one film card in a lazy list. It takes the Film at the index, looks up its saved
 * DevamBilgisi by film id, and works out a progress fraction and caption. It then passes these to
 * DevamKarti, together with remembered click and long-press handlers.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FilmPanelItemContent(
  private val items: List<Any?>,
  private val devamHaritasi: Map<String, DevamBilgisi>,
  private val m: IptvModel,
  private val pid: String,
  private val yenileState: MutableState<Int>,
  private val detayState: MutableState<Film?>
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val f = items[index] as dorlelin.tv.Film
    val dv = devamHaritasi[f.id] as dorlelin.tv.DevamBilgisi?
    val ad = f.ad
    val poster = f.poster
    val p =
      if (dv != null)
        // Position over duration, so 30000 over 120000 gives 0.25. It is null when the duration is
        // zero or there is no entry. A position past the duration gives 0 remaining below.
        if (dv.sureMs > 0L) dv.konumMs.toFloat() / dv.sureMs.toFloat() else null
      else null
    // Remaining time when the duration is known, otherwise the saved position
    val sb =
      if (dv != null)
        if (dv.sureMs > 0L)
          "${sureYaz((dv.sureMs - dv.konumMs).coerceAtLeast(0L))} kaldı"
        else "Kaldığı yer ${sureYaz(dv.konumMs)}"
      else ""
    // Keyed on model, pid and film, so recomposition reuses the same handler object.
    val onClick = remember(m, pid, f) { dorlelin.tv.FilmDevamSil(m, pid, f, yenileState) }
    val onUzun = remember(f) { dorlelin.tv.FilmDetaySecListe(f, detayState) }
    dorlelin.tv.DevamKarti(
      ad = ad,
      poster = poster,
      p = p,
      sb = sb,
      onClick = onClick,
      onUzun = onUzun
    )
  }
}
