/*
 * Draws a full-width page header row from left to right: a 50dp icon box, a title column, an
 * optional middle block and a trailing block, all spaced 12dp apart. The Row measures the
 * unweighted icon box and trailing block first. It then splits the leftover width by weight. For
 * example, with 290dp left over and a middle block present, the title gets 100dp (1 of 2.9) and
 * the middle block gets 190dp. Without a middle block, the title takes all 290dp.
 */
package dorlelin.tasarim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Sayfa başlık satırı ───────────────────────────────────────────────────────

/**
 * Standart sayfa başlık satırı — simge + başlık + alt açıklama + isteğe bağlı orta/sağ içerik.
 *
 * Yapı: ``[SimgeKutusu] [Başlık + alt metin] [orta?] [sağ slot]``
 * Başlık sütunu `weight(1f)`, orta slot `weight(1.9f)` kullanır.
 *
 * @param simge   Başlık yanındaki simge.
 * @param renk    Simge kutusunun rengi.
 * @param renk2   Simge kutusuna geçirilen ikinci renk.
 * @param baslik  Büyük kalın başlık metni.
 * @param alt     Küçük gri alt açıklama metni; boşsa gösterilmez.
 * @param orta    Ortadaki alt içerik bloğu — `null` ise slot gösterilmez.
 * @param sag     Sağdaki içerik bloğu — verilmezse varsayılan içerik gösterilir.
 */
@Composable
fun SayfaBasligi(
    simge: ImageVector,
    renk: Color,
    renk2: Color?,
    baslik: String,
    alt: String,
    orta: (@Composable RowScope.() -> Unit)? = null,
    sag: @Composable RowScope.() -> Unit = { SayfaIstatistikKapsayicisi { } }
) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The box has a fixed size and no weight, so it always keeps its 50dp however little width
        // is left.
        SimgeKutusu(simge = simge, renk = renk, boyut = 50.dp, renk2 = renk2)
        Column(
            modifier             = Modifier.weight(1f),
            verticalArrangement  = Arrangement.Top,
            horizontalAlignment  = Alignment.Start
        ) {
            // A long title is held to one line and ellipsized within its weighted share, so it
            // never wraps and grows the header's height.
            Text(
                text       = baslik,
                color      = Renk.yazi,
                fontSize   = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis
            )
            // isNotBlank also hides whitespace-only text, leaving the title alone in the column,
            // centred vertically by the outer Row.
            if (alt.isNotBlank()) Text(
                text      = alt,
                color     = Renk.soluk,
                fontSize  = 13.sp,
                maxLines  = 1,
                overflow  = TextOverflow.Ellipsis
            )
        }
        // Orta alan yalnızca içerik verildiyse yerleşir; sag her durumda en sonda çizilir.
        if (orta != null) {
            // The inner Row supplies the RowScope that orta expects. Its items are spaced 10dp
            // apart and clustered in the middle of the 1.9 share.
            Row(
                modifier = Modifier.weight(1.9f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                content = orta
            )
        }
        // sag runs unweighted in the outer Row's scope, so its natural width is taken before the
        // weighted children share the rest.
        sag()
    }
}
