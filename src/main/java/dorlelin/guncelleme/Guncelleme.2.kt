/*
 * Compares dotted version strings and draws a thin banner that announces a new version, reading
 * the pending release, dismissal flag, status text and download progress from the shared
 * Guncelleme state. The banner shows progress while a download runs and otherwise offers update
 * and dismiss buttons.
 */
package dorlelin.guncelleme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.SimgeDugme

private const val SITE = "https://site.example"

/** [a] ile [b] sürümlerini ("X.Y.Z", "-" sonrası yok sayılır) karşılaştırır: negatif, sıfır ya da pozitif. */
fun surumKarsilastir(a: String, b: String): Int {
    // Text after the first '-' is dropped and non-numeric parts count as 0, so "1.2-beta" becomes
    // [1, 2].
    fun parcala(s: String) = s.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
    val x = parcala(a); val y = parcala(b)
    // The shorter list is padded with zeros, so "1.2" vs "1.2.0" gives 0, and "1.10" vs "1.9"
    // compares 10 with 9 and gives a positive result.
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** Üstte ince şerit — güncelleme varken ve kapatılmamışken. */
@Composable
fun GuncellemeSeridi() {
    // With no new version, or once dismissed, the composable returns before emitting anything.
    val b = Guncelleme.yeni ?: return
    if (Guncelleme.kapatildi) return
    val d = Guncelleme.durum
    val ilerleme = Guncelleme.ilerleme

    Row(
        Modifier
            .fillMaxWidth()
            .background(Renk.altin.copy(alpha = 0.16f))
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Simge.yukle, null, Modifier.size(18.dp), tint = Renk.altin)
        Column(Modifier.weight(1f)) {
            // A non-null status is appended after a middle dot on the same single, ellipsized
            // line.
            Text(
                "Yeni sürüm ${b.surum} hazır" +
                        if (d != null) " · $d" else "",
                color = Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // İlerleyiş metni varsa asıl işi o göstersin; notlar yalnız indirme
            // anlatılmıyorken görünür.
            if (b.notlar.isNotBlank() && d == null)
                Text(b.notlar, color = Renk.soluk, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A negative progress means no download is under way, so the buttons show instead. For
        // example, 0.42 displays "%42" beside a circle filled to 42%.
        if (ilerleme >= 0f) {
            // Yüzde ve dairesel ilerleme.
            Text("%${(ilerleme * 100).toInt()}", color = Renk.soluk,
                fontSize = 12.sp)
            CircularProgressIndicator(
                progress = { ilerleme }, modifier = Modifier.size(20.dp),
                color = Renk.altin, strokeWidth = 3.dp)
        } else {
            AltinDugme("Güncelle", Simge.yukle) { Guncelleme.guncelle() }
            // Only sets the dismissal flag, which the check at the top reads to hide the banner.
            SimgeDugme(Simge.carpi, "Sonra", boyut = 30.dp) { Guncelleme.kapatildi = true }
        }
    }
}
