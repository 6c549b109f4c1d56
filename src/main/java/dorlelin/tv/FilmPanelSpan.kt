/*
 * Adapts a span rule written per Film into the per-index form a lazy grid asks for, looking the
 * film up in items.
 */
package dorlelin.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FilmPanelSpan(
    private val span: LazyGridItemSpanScope.(Film) -> GridItemSpan,
    private val items: List<Film>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items.get(p2))
    }
}
