/*
 * Renders the remote-access window body as two tabs chosen by sekme. Tab 0 shares this machine's
 * code and one-time password, and any other value lets the user enter a peer's code and password.
 * All editable state arrives from the caller as MutableState, so the tab, error, busy flag and
 * typed fields survive recomposition and are shared with the connect handler uzakPenceresiBaglan.
 * The sharing tab reads and drives the UzakAna object directly through baslat and durdur. Errors
 * from either tab surface in a single Uyari at the bottom.
 */
package dorlelin.uzak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.Cip
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope

/**
 * Uzaktan erişim penceresinin içeriği — iki sekme:
 *  - BAĞLANTI VER: bu bilgisayarın kodu ve tek kullanımlık şifresi gösterilir.
 *  - BAĞLAN: karşı tarafın kodu ve şifresi girilip bağlanılır.
 */
@Composable
private fun ColumnScope.UzakPenceresiIcerigi(
    sekme: MutableState<Int>,
    hata: MutableState<String?>,
    mesgul: MutableState<Boolean>,
    kapsam: CoroutineScope,
    kod: MutableState<String>,
    bsifre: MutableState<String>,
    izleyici: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // sekme düğmeleri
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Switching tabs always clears hata, so an error from one tab never carries over to
            // the other.
            Cip("Bağlantı ver", sekme.value == 0, Renk.altin) { sekme.value = 0; hata.value = null }
            Cip("Bağlan", sekme.value == 1, Renk.altin) { sekme.value = 1; hata.value = null }
            // The spinner follows mesgul, which the connect flow sets, and stays beside the tab
            // chips on either tab.
            if (mesgul.value) CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
        }

        // Any value other than 0 falls through to the connect branch, so only 0 shows the sharing
        // view.
        when (sekme.value) {
            // ---------------- BAĞLANTI VER: hizmeti aç, kodu göster ----------------
            0 -> {
                // Reading UzakAna.kod once into k lets the null check smart-cast it, and keeps the
                // displayed code and the copied code identical within this composition.
                val k = UzakAna.kod
                if (k == null) {
                    // henüz başlatılmamış — düğmeyle başlat
                    BilgiNotu("Bağlantıyı açınca bu bilgisayarın kodu ve tek kullanımlık bir şifre görünür. Kodu ve şifreyi karşı tarafa söyleyin. Karşı taraf bağlanmak istediğinde size kim olduğu sorulur; siz kabul etmeden hiçbir şey göremez.")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Clears any old error before starting, and the code view appears once
                        // UzakAna.kod becomes non-null.
                        AltinDugme("Bağlantıyı aç", Simge.tik) { hata.value = null; UzakAna.baslat() }
                    }
                } else {
                    // kod + şifre
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Renk.yazi.copy(alpha = 0.045f)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Bu bilgisayarın kodu", color = Renk.soluk, fontSize = 12.sp)
                        Text(kodBicimi(k), color = Renk.altin, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Şifre: ${UzakAna.sifre}", color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Şifre her bağlantıdan sonra kendiliğinden değişir. Kod bu bilgisayar için hep aynıdır.", color = Renk.soluk, fontSize = 12.sp)
                    }

                    // When someone is connected, a blank viewer name is shown as "biri". Otherwise
                    // the hint says the connection stays open after this window closes.
                    val s4 =
                        if (UzakAna.izleyen) { val izleyenAd: CharSequence = UzakAna.izleyenAd; "Şu an ${if (izleyenAd.isBlank()) "biri" else izleyenAd} bağlı." }
                        else "Bağlanacak kişi bekleniyor. Bu pencereyi kapatabilirsiniz, bağlantı açık kalır."
                    BilgiNotu(s4)

                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                        // Any exception from the system clipboard is caught and ignored, so the
                        // button then does nothing visible.
                        CamDugme("Kodu kopyala", Simge.kopya) { try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(StringSelection(k), null) } catch (_: Exception) {} }
                        AltinDugme("Bağlantıyı kapat") { UzakAna.durdur() }
                    }
                }
                // UzakAna's status message is shown in both sharing states, whether or not the
                // service has started.
                UzakAna.durum?.let { Uyari(it) }
            }

            // ---------------- BAĞLAN: kodu ve şifreyi gir, bağlan ----------------
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    Alan("Karşı tarafın kodu", kod.value, { kodAlaniDegisti(kod, it) }, Modifier.weight(1f), "9 haneli kod")
                    // Pressing Enter in the password field starts the same connect call as the
                    // button.
                    Alan("Şifre", bsifre.value, { sifreAlaniDegisti(bsifre, it) }, Modifier.weight(1f), onEnter = { uzakPenceresiBaglan(kapsam, mesgul, kod, bsifre, hata, izleyici) })
                    // The button is enabled only while idle, with exactly 9 characters in kod and
                    // at least 4 in bsifre. For example, "123456789" with "4821" enables it, while
                    // an 8-character code or a 3-character password leaves it disabled.
                    val z4 = !mesgul.value && kod.value.length == 9 && bsifre.value.length >= 4
                    AltinDugme("Bağlan", Simge.ileri, enabled = z4) { uzakPenceresiBaglan(kapsam, mesgul, kod, bsifre, hata, izleyici) }
                }
                // Picking an address book entry goes through adresSecildi, which receives kod and
                // hata.
                AdresDefteri { adresSecildi(kod, hata, it) }
            }
        }

        // One error line serves both tabs and is drawn after the tab content.
        hata.value?.let { Uyari(it) }
    }
}
