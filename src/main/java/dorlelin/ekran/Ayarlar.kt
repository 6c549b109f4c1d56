/*
 * A Compose settings section edits the company record read from HesapDeposu, then offers an
 * optional account form. One state keeps the loaded company as the baseline and another holds the
 * edited copy. The form reports edits through firmaDegisti, while Vazgeç and Kaydet act on both
 * states and on the message, which is a text paired with an error flag.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.hesap.Firma
import dorlelin.hesap.FirmaFormu
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.HesapFormu
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import kotlinx.coroutines.delay

@Composable
private fun FirmaAyarlari(depo: HesapDeposu) {
    // Because of remember, depo.firma() is read only on first composition, so later store changes
    // appear only if this state is reassigned.
    val ilk = remember { mutableStateOf(depo.firma()) }
    val f = remember { mutableStateOf(ilkFirma(ilk)) }
    val mesaj = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val mesajDurum = mesajOku(mesaj)
    // Hatasız mesaj 3 sn sonra kendiliğinden silinir
    LaunchedEffect(mesajDurum) {
        // The effect restarts whenever the message changes, so a newer message cancels the pending
        // 3000 ms wait.
        val m = mesajOku(mesaj)
        if (m != null && !m.second) { delay(3000); mesajYaz(mesaj, null) }
    }

    FirmaFormu(formFirma(f), { firmaDegisti(f, mesaj, it) }, true)

    // Durum mesajı — boşsa hiç yer kaplamaz
    mesajOku(mesaj)?.let { (m, hata) ->
        Uyari(m, if (hata) Renk.kirmizi else Renk.yesil)
    }

    // Buttons are packed to the right edge with 10 dp gaps, so Kaydet keeps its place whether or
    // not Vazgeç is shown.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
        // Vazgeç appears only while the edited company is not equal to the baseline.
        if (formFirma(f) != ilkFirma(ilk))
            CamDugme("Vazgeç", onClick = { vazgec(ilk, f, mesaj) })
        AltinDugme("Kaydet", Simge.tik, onClick = { kaydet(depo, f, mesaj, ilk) })
    }

    // ── Ay Pro hesabı — isteğe bağlı ─────────────────────────────────────────
    BolumEtiketi("Ay Pro hesabı (isteğe bağlı)")
    BilgiNotu(
        "Kullanıcı adı, e-posta ve şifreyle açılan hesap; sitede ve web " +
            "sürümünde de geçerli olacak. Programı kullanmak için gerekmez, " +
            "mevcut kayıtlarınıza dokunmaz.",
    )
    HesapFormu()
}
