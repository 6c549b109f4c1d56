/*
 * Lists the computers saved in UzakDefter as tappable rows inside a bounded scroll area, and shows
 * only a hint when the list is empty. Tapping a row passes its code to the caller. The star and
 * delete actions call UzakDefter directly. A single pair of remembered values, the code being
 * edited and the draft name, switches at most one row into inline rename mode at a time.
 */
package dorlelin.uzak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Alan
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge

/**
 * Adres defteri bölümü: kayıtlı bilgisayarların listesi. Bir satıra dokunmak
 * kaydın kodunu [sec] ile bildirir; satırda favori, takma ad ve sil eylemleri vardır.
 */
@Composable
private fun AdresDefteri(
    sec: (String) -> Unit,
) {
    // Read again on every recomposition, so rows always follow the order UzakDefter.sirali
    // returns.
    val liste = UzakDefter.sirali()
    // Holds the code of the row in rename mode, or null when no row is being edited. Because rows
    // are matched by code, rows sharing a code would enter edit mode together.
    var duzenlenen by remember { mutableStateOf<String?>(null) }
    // One draft shared by all rows. It is reseeded from the row's current name each time "Ad" is
    // tapped.
    var yeniAd by remember { mutableStateOf("") }
    BolumEtiketi("Adres defteri")
    // Returns early after drawing the label. The remember calls above still run first, so their
    // state survives while the list is empty.
    if (liste.isEmpty()) {
        Text("Bağlandığınız bilgisayarlar burada listelenir.", color = Renk.soluk, fontSize = 12.sp)
        return
    }
    // Sınırlı yükseklikte kendi kaydırma alanı — liste büyüdükçe ekrana taşmasın.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (k in liste) {
            // Satıra dokunmak kaydın kodunu seçer.
            val acik = UzakDefter.cevrimici[k.kod] == true
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(Renk.yazi.copy(alpha = 0.035f))
                    .clickable { sec(k.kod) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A 9 dp square with 5 dp corners draws as a dot: green when online, faded
                // otherwise.
                Box(
                    Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(
                        if (acik) Renk.yesil else Renk.soluk.copy(alpha = 0.4f)
                    )
                )
                // Both the keyboard Done action and the Kaydet button save the draft through
                // adDegistir and then clear duzenlenen, which returns the row to its normal view.
                if (duzenlenen == k.kod) {
                    // Takma ad düzenleme — Enter / Kaydet kaydeder.
                    Box(Modifier.weight(1f)) {
                        Alan(
                            deger = yeniAd, onChange = { yeniAd = it }, etiket = "Takma ad",
                            modifier = Modifier.fillMaxWidth(),
                            onDone = { UzakDefter.adDegistir(k.kod, yeniAd); duzenlenen = null },
                        )
                    }
                    CamDugme("Kaydet") { UzakDefter.adDegistir(k.kod, yeniAd); duzenlenen = null }
                } else {
                    // Weight 1 gives the text column all the leftover width. The trailing star, Ad
                    // and delete controls keep their natural size, and long names get an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(
                            k.ad.ifBlank { "Adsız" },
                            color = Renk.yazi,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The online suffix is added only when acik is true, for example
                        // "formatted code · çevrimiçi".
                        Text(
                            kodBicimi(k.kod) + if (acik) " · çevrimiçi" else "",
                            color = Renk.soluk,
                            fontSize = 12.sp,
                        )
                    }
                    // Favori yıldızı, takma ad ve sil satırda.
                    Text(if (k.favori) "★" else "☆", Modifier.clickable { UzakDefter.favori(k.kod) }.padding(4.dp), color = Renk.altin, fontSize = 18.sp)
                    Text("Ad", Modifier.clickable { yeniAd = k.ad; duzenlenen = k.kod }.padding(4.dp), color = Renk.soluk, fontSize = 12.sp)
                    // Deletion calls UzakDefter.sil straight away, with no confirmation step.
                    Icon(Simge.sil, "Sil", Modifier.size(18.dp).clickable { UzakDefter.sil(k.kod) }, tint = Renk.soluk)
                }
            }
        }
    }
}
