/*
 * Renders the account settings block where the signed-in user sees a profile card and changes
 * their password. SifremAyari keeps the three password fields, a visibility flag and a status
 * message in remembered state. On submit it passes all of them to sifreDegistir. The message is a
 * text paired with an error flag that picks its colour.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Oturum
import dorlelin.hesap.SifreGucu
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart

@Composable
private fun SifremAyari(depo: HesapDeposu) {
    // Without a signed-in user the composable returns before drawing anything, so k is non-null in
    // every callback below.
    val k = Oturum.kullanici ?: return
    val eski    = remember { mutableStateOf("") }
    val yeni    = remember { mutableStateOf("") }
    val tekrar  = remember { mutableStateOf("") }
    val goster  = remember { mutableStateOf(false) }
    // Holds the text to show and whether it is an error; null hides the notice entirely.
    val mesaj   = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // The button and the repeat field's submit action both go through this one function, so they
    // act on the same state objects.
    fun degistir() = sifreDegistir(depo, k, mesaj, eski, yeni, tekrar)

    // Kullanıcı kartı
    Row(Modifier.fillMaxWidth().kart(null, 18.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(k.basHarfler, 48.dp, k.renkler)
        Column(horizontalAlignment = Alignment.Start) {
            Text(k.ad, color = Renk.yazi, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("@${k.kadi} · ${k.rol.ad}", color = Renk.soluk, fontSize = 12.sp)
        }
    }

    // Şifre değiştir kartı
    Column(Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only this field's icon toggles goster, but the flag masks or reveals all three fields at
        // once.
        Alan(etiket = "Şu anki şifre", deger = eski.value, degisti = { eskiDegisti(eski, mesaj, it) },
            modifier = Modifier.fillMaxWidth(), parola = !goster.value, onIkonTik = { gosterIcerik(goster) })

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("Yeni şifre", deger = yeni.value, degisti = { yeniDegisti(yeni, mesaj, it) },
                modifier = Modifier.weight(1f), parola = !goster.value)
            Alan("Yeni şifre (tekrar)", deger = tekrar.value, degisti = { tekrarDegisti(tekrar, mesaj, it) },
                modifier = Modifier.weight(1f), parola = !goster.value, onSubmit = { degistir() })
        }

        // Şifre gücü göstergesi
        if (yeni.value.isNotEmpty()) {
            // The strength meter appears only once the new password has text, so an empty field
            // shows no meter.
            SifreGucu(yeni.value, Modifier.fillMaxWidth())
        }

        // The pair is destructured: true selects red, false selects green.
        mesaj.value?.let { (m, hata) ->
            Uyari(m, if (hata) Renk.kirmizi else Renk.yesil)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            AltinDugme("Şifreyi değiştir", Simge.tik, onClick = { degistir() })
        }
    }
}
