/*
 * Lets the user file a complaint: a reason picker collects a reason, the chosen reason is sent
 * together with the four identifying arguments, and the same composable then switches to a
 * thank-you window. The switch is driven only by the remembered flag, which is set after the send
 * returns.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fixed options handed to the picker, in display order.
 */
private val SIKAYET_SEBEPLERI = listOf(
    "Kapımı çalıp kaçtı",
    "Sözleşmedeki saatte görev tamamlanmadı",
    "Başka sebepler",
)

/** Şikâyeti Ay Pro'ya iletir; karşı taraf görmez. */
@Composable
fun SikayetPenceresi(tur: String, hedef: String, ref: String, ozet: String, kapat: () -> Unit) {
    // Stays false until a send completes and is never reset here.
    val gitti = remember { mutableStateOf(false) }
    if (gitti.value) { // gönderimden sonra teşekkür
        Pencere(
            baslik = "Şikâyetiniz alındı", altBaslik = "Teşekkürler", kapat = kapat, genislik = 480.dp,
            simge = Simge.tik, renk = Renk.yesil,
            butonlar = { TextButton(onClick = kapat, modifier = Modifier.fillMaxWidth()) { Text("Tamam", color = Renk.anaMetin) } },
        ) {
            Text("Şikâyetiniz Ay Pro ekibine iletildi. En kısa sürede düzenler, sonucu adminiz size bildirir.", color = Renk.aciklama, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
        }
        // Returning early keeps the picker from also being shown.
        return
    }
    // Keyed on all four inputs so a rebuilt lambda never sends stale values; if sikayetGonder
    // throws, the flag stays false and the picker remains.
    val onGonder: suspend (String) -> Unit = remember(tur, hedef, ref, ozet) {
        { sebep: String -> withContext(Dispatchers.IO) { sikayetGonder(tur, hedef, ref, ozet, sebep) }; gitti.value = true }
    }
    SebepPenceresi(
        baslik = "Şikâyet et", altBaslik = "${Portal.ad(hedef)} · Ay Pro'ya iletilir, karşı taraf görmez",
        buton = "Gönder", buLandscape = false,
        renk = Renk.turuncu, secenekler = SIKAYET_SEBEPLERI, kapat = kapat, onGonder = onGonder,
    )
}
