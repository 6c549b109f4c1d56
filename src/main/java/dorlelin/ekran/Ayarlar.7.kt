/*
 * Renders two stacked cards in a settings screen: one explains that the database is encrypted and
 * shows the data folder's full path, the other explains how backups are locked. Both cards are
 * emitted straight into the caller's layout, so their spacing and order depend on the parent
 * container. A remembered boolean flag resets itself to false two seconds after it becomes true.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import dorlelin.hesap.HesapDeposu
import dorlelin.tasarim.kart
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge

@Composable
private fun GuvenlikAyari(depo: HesapDeposu) {
    val baglantiKodu = remember { mutableStateOf<String?>(null) }
    val kopyalandi = remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so it restarts whenever the value changes. When the flag is
    // true it waits 2000 ms and then sets it back to false. That change relaunches the effect,
    // which now does nothing.
    androidx.compose.runtime.LaunchedEffect(kopyalandi.value) {
        if (kopyalandi.value) {
            kotlinx.coroutines.delay(2000)
            kopyalandi.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().kart(Renk.yesil, 18.dp).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Simge.kalkan, null, tint = Renk.yesil, modifier = Modifier.size(22.dp))
            Text("Veritabanı şifreli", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
        Text("Veriler ChaCha20 ile şifrelenir. Anahtar bu Windows kullanıcısına bağlı saklanır; dosyayı başka bilgisayara kopyalayan okuyamaz. Bilgisayar değişirse yedek, yönetici kullanıcı adı ve şifresiyle açılır.",
            color = Renk.soluk, fontSize = 13.sp)
        // The absolute path of Klasor.kok is read again on every recomposition.
        Text("Veri klasörü: ${dorlelin.veri.Klasor.kok.absolutePath}", color = Renk.soluk, fontSize = 12.sp)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp)) {
        Text("Yedek kilidi", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text("Yedekler yönetici şifreleriyle kilitlenir. Başka bilgisayarda yedeği açmak için bir yöneticinin kullanıcı adı ve şifresi gerekir. Şifrenizi unutursanız başka bir yönetici sıfırlayabilir; bu yüzden ikinci bir yönetici hesabı açmanız iyi olur.",
            color = Renk.soluk, fontSize = 13.sp)
    }
}
