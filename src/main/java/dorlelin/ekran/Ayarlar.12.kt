/*
 * Two password screens built on HesapDeposu: a dialog that sets a new password after a policy
 * check, and a settings panel that changes the active user's password given the old one. Each
 * keeps its field text and one message in remembered Compose state. Editing any field clears the
 * message, and the fields are emptied only after the store reports success. The dialog signals
 * success through bitti and leaves closing to the caller through kapat.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.SifreGucu
import dorlelin.tasarim.Alan
import dorlelin.tasarim.GozDugmesi
import dorlelin.tasarim.Uyari

@Composable
private fun SifreBelirlePenceresi(depo: HesapDeposu, k: Kullanici?, kapat: () -> Unit, bitti: () -> Unit) {
    var yeni by remember { mutableStateOf("") }
    var tekrar by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }

    // Politika önce, eşleşme sonra denetlenir.
    fun tamam() {
        // A non-null result is used directly as the error text, so the store's message is shown as
        // is.
        val dogrulama = depo.sifreDogrula(yeni)
        when {
            dogrulama != null -> hata = dogrulama
            yeni != tekrar -> hata = "Şifreler eşleşmiyor. Lütfen yeniden dene."
            // A missing user is reported only after both input checks pass, so input errors are
            // shown first.
            k == null -> hata = "Bir hata oluştu. Lütfen yeniden dene."
            else -> {
                // A false result is always shown as a reused password, and the fields are cleared
                // only on success.
                if (depo.sifreDegistir(k, yeni)) { yeni = ""; tekrar = ""; bitti() }
                else hata = "Şifre daha önce kullanılmış. Lütfen farklı bir şifre dene."
            }
        }
    }

    Pencere(
        baslik = "Yeni şifre belirle",
        tamamYazi = "Şifreyi belirle",
        kapat = kapat,
        tamam = { tamam() }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("Yeni şifre", yeni, { yeni = it; hata = null }, Modifier.fillMaxWidth(), gizli = true)
            Alan("Yeni şifre (tekrar)", tekrar, { tekrar = it; hata = null }, Modifier.fillMaxWidth(), gizli = true,
                onClavyedeBitti = { tamam() })
            // The strength meter stays hidden while the new password is empty.
            if (yeni.isNotEmpty()) SifreGucu(yeni, Modifier.fillMaxWidth())
            hata?.let { Uyari(it) }
        }
    }
}

// Şifremi Değiştir: eski, yeni ve tekrar alanları; göz düğmesi yeni şifre alanlarını gösterir ya da gizler.
@Composable
private fun SifremAyari(depo: HesapDeposu) {
    // With no active user, the screen renders nothing.
    val k = depo.aktifKullanici ?: return
    var eski by remember { mutableStateOf("") }
    var yeni by remember { mutableStateOf("") }
    var tekrar by remember { mutableStateOf("") }
    var goster by remember { mutableStateOf(false) }
    var mesaj by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    Tam {
        GeriBasligi("Şifremi Değiştir") { dorlelin.AyarlarKokunuSifirla() }
        Kart {
            Alan("Eski şifre", eski, { eski = it; mesaj = null }, gizli = true)
            // Both new-password fields share one toggle, so one tap reveals or hides both, and the
            // old-password field always stays hidden.
            val goz: @Composable () -> Unit = { GozDugmesi(goster) { goster = !goster } }
            Alan("Yeni şifre", yeni, { yeni = it; mesaj = null }, gizli = !goster, ekAltlik = goz)
            Alan("Yeni şifre (tekrar)", tekrar, { tekrar = it; mesaj = null }, gizli = !goster, ekAltlik = goz)

            // The button needs only old and new filled in, so an empty repeat field with new "abc"
            // fails the mismatch check, and the store is not called.
            Button(onClick = {
                mesaj = when {
                    yeni != tekrar -> "Şifreler eşleşmiyor. Lütfen yeniden dene." to true
                    // Any false return here is reported as a wrong old password.
                    depo.sifreDegistir(k, yeni, eskiSifre = eski) -> {
                        eski = ""; yeni = ""; tekrar = ""
                        "Şifren değiştirildi." to false
                    }
                    else -> "Eski şifre hatalı. Lütfen yeniden dene." to true
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = eski.isNotEmpty() && yeni.isNotEmpty()) { Text("Şifreyi değiştir") }

            // The Boolean marks an error: true shows a warning, false shows an info line prefixed
            // with a check mark.
            mesaj?.let { (m, hatali) -> if (hatali) Uyari(m) else Bilgi("✓ $m") }
        }
    }
}
