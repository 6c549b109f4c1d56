/*
 * Shows a pending remote-connection request as a dialog and turns the user's answer into one
 * decision call. The dialog reads the request from UzakAna.istek and keeps two option states and a
 * seconds counter tied to that request. It passes them to a bottom button row and a body column.
 * Accepting sends both option values, while rejecting, closing or letting the countdown run out
 * all send false for everything.
 */
package dorlelin.uzak

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.delay

@Composable
private fun uzakIzinSatirIcerik(kontrol: MutableState<Boolean>, pano: MutableState<Boolean>, pencere: RowScope) = pencere.run {
    BoslukHer()
    EtiketButon(label = "Reddet",
        onTiklama = remember { { UzakAna.karar(false, false, false) } })
    EtiketButon(label = "İzin ver", baskin = true,
        onTiklama = remember { { UzakAna.karar(true, kontrol.value, pano.value) } })
}

/**
 * The two Onay switches write straight into the states owned by UzakIzinPenceresi, which the
 * accept button later reads.
 */
@Composable
private fun uzakIzinSutunIcerik(ist: UzakIstek, kontrol: MutableState<Boolean>, pano: MutableState<Boolean>, pencere: ColumnScope) = pencere.run {
    BoslukHer(h = 6.dp)
    Bilgi("${ist.kullanici} bağlanmak istiyor. Yalnızca tanıdığınız biri ise izin verin.")
    // The secure-connection line appears only when AnaTema.yuksek is non-null.
    AnaTema.yuksek?.let { t -> Bilgi("Güvenli bağlantı: $t") }
    Onay(etiket = "Bilgisayarı kontrol et", ikon = Simge.klavye,
        deger = kontrol.value, onDegisim = remember { { kontrol.value = it } })
    Text("Tuş ve fare olayları yalnızca istemcinin en öndeki uygulamasına gider — istemcide kapatılamaz.",
        fontSize = 11.sp, fontFamily = AnaGorunum.veri, color = Renk.metniSoluk)
    Onay(etiket = "Panoyu eşitle", ikon = Simge.pano,
        deger = pano.value, onDegisim = remember { { pano.value = it } })
    Text("Kopyalanan metin bağlantı üzerinden iki yöne güncellenir. Dosya yalnızca sizin çekmeniz "
        + "için sunulur; oturum biterken kendiliğinden silinir.",
        fontSize = 11.sp, fontFamily = AnaGorunum.veri, color = Renk.metniSoluk)
}
