/*
 * Shows a dialog in which an admin types a new password twice for one user; pressing Kaydet checks
 * the trimmed inputs and only hands them to the HesapDeposu when both checks pass.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.tasarim.*

/* ----- Manuel şifre verme ------------------------- */

@Composable
private fun SifreBelirlePenceresi(
    depo: HesapDeposu, k: Kullanici, kapat: () -> Unit, bitti: () -> Unit
) {
    // Both fields and the error live in remembered state, so typed text survives recomposition for
    // as long as the dialog stays on screen.
    var yeni by remember { mutableStateOf("") }
    var tekrar by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }

    Pencere("Şifre sıfırla", "${k.ad} (@${k.kadi}) için yeni şifre",
        Simge.anahtar, Color(0xFFD99A3A), 480.dp, onKapat = kapat,
        butonlar = {
            Buton("Vazgeç", ButonStili.ANAHTAR, kapat)
            Bosluk(8f)
            Buton("Kaydet", ButonStili.BIRINCIL, onClick = {
                val y = yeni.trim(); val t = tekrar.trim()
                hata = when {
                    // Length is measured after trimming, so "abc " becomes "abc" (3 characters)
                    // and is rejected.
                    y.length < 4 -> "Şifre en az 4 karakter olmalı."
                    // Trimmed values are compared, so "abcd" and " abcd" count as the same
                    // password.
                    y != t -> "Şifreler birbirini tutmuyor."
                    else -> {
                        // The password is stored before bitti() runs, and the branch's null clears
                        // any earlier error message.
                        depo.sifreBelirle(k.kadi, y)
                        bitti()
                        null
                    }
                }
            })
        }
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Admin şifreleri saklamaz; bu şifre geri okunamaz, yalnızca yenisiyle değiştirilebilir.",
                color = Palet.metinIkincil, fontSize = 11.sp, lineHeight = 15.sp)
            AlanEtiket("Yeni şifre")
            Metin(yeni, { yeni = it }, placeholder = "En az 4 karakter", gizli = true)
            AlanEtiket("Şifre (tekrar)")
            Metin(tekrar, { tekrar = it }, placeholder = "Aynısını yaz", gizli = true)
            // An error stays visible while the fields are edited and changes only on the next
            // Kaydet press.
            hata?.let { Text(it, color = Palet.kirmiziMetin, fontSize = 12f.sp) }
        }
    }
}
