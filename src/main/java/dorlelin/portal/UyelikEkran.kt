/*
 * Gates a screen behind marketplace membership: PortalKapisi starts Portal, shows the wrapped
 * content only when the status is ONAYLI, and otherwise draws a header and a membership card.
 * UyelikIcerigi reads Portal.durum, Oturum.kullanici and FirmaDurumu.firma to pick the title, the
 * feature list, the pending notice and the application form. The form fields are seeded once from
 * the firm record and held locally. Every background action goes through calistir, whose busy and
 * error state drives the spinner, the button's enabled flag and the warning at the bottom.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dorlelin.ekran.Kisim
import dorlelin.hesap.FirmaDurumu
import dorlelin.hesap.Oturum
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.Simge
import dorlelin.tasarim.SimgeKutusu
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart

import kotlinx.coroutines.launch

@Composable
fun PortalKapisi(k: Kisim, anaSayfa: () -> Unit, icerik: @Composable () -> Unit) {
    // The constant key makes baslat run once when this composable enters composition, not on every
    // recomposition, and it sits before the status check so it runs even when the content is
    // shown.
    LaunchedEffect(Unit) { Portal.baslat() }

    // The check is repeated on every recomposition, so a status that becomes ONAYLI switches from
    // the gate to the content.
    if (Portal.durum == UyelikDurumu.ONAYLI) { icerik(); return }

    var yonetim by remember { mutableStateOf(false) }
    // The window stays drawn while yonetim is true, and its dismiss callback clears the flag.
    if (yonetim) YonetimPenceresi { yonetim = false }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SayfaBasligi(k.simge(), k.renk, k.renk2, k.ad, k.aciklama) {
            if (Portal.yonetici) CamDugme("Yönetim", Simge.kalkan) { yonetim = true }
            CamDugme("◀ Ana sayfa") { anaSayfa() }
        }

        Box(Modifier.fillMaxSize().kart(k.renk, 22.dp), contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 640.dp).padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                UyelikIcerigi(k)
            }
        }
    }
}

@Composable
private fun UyelikIcerigi(k: Kisim) {
    val firma = FirmaDurumu.firma
    // remember has no keys, so the fields take the firm's values at first composition and later
    // changes to FirmaDurumu.firma do not overwrite what the user has typed.
    var ad by remember { mutableStateOf(firma.ad) }
    var yetkili by remember { mutableStateOf(firma.yetkili) }
    var tel by remember { mutableStateOf(firma.tel) }
    var il by remember { mutableStateOf(firma.il) }
    var ilce by remember { mutableStateOf(firma.ilce) }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    // Unlike the other flags this one is a State object read through value, because it also
    // becomes resmiOlabilir when the form is submitted.
    val formAcik = remember { mutableStateOf(false) }
    val kapsam = rememberCoroutineScope()

    // Runs the action in the background, showing its error and the busy state
    fun calistir(blok: suspend () -> Unit) {
        // The previous error is cleared and the busy flag set before launching, so the spinner
        // shows and the submit button is disabled at once.
        hata = null; mesgul = true
        kapsam.launch {
            // A null message falls back to the exception's class name, and finally clears the busy
            // flag on both success and failure.
            try { blok() } catch (e: Exception) { hata = e.message ?: e.javaClass.simpleName } finally { mesgul = false }
        }
    }

    val kullanici = Oturum.kullanici
    val yonetici = kullanici?.yonetici ?: false
    val d = Portal.durum
    val bekliyor = d == UyelikDurumu.BEKLIYOR
    // A manager sees the form when there is no membership, the status is unknown, or it was
    // rejected; while pending only after pressing the edit button. A non-manager never sees it.
    val formGoster = yonetici && (d == UyelikDurumu.YOK || d == UyelikDurumu.BILINMIYOR || d == UyelikDurumu.RED || formAcik.value)

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        SimgeKutusu(if (bekliyor) Simge.kilit else Simge.magaza, k.renk, 56.dp, k.renk2)
        Column(Modifier.weight(1f)) {
            Text(
                when (d) {
                    UyelikDurumu.BEKLIYOR -> "Başvurunuz alındı"
                    UyelikDurumu.RED -> "Başvurunuz onaylanmadı"
                    UyelikDurumu.KALDIRILDI -> "Üyeliğiniz kaldırıldı"
                    else -> "Telefoncular pazar yeri"
                }, color = Renk.yazi, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp,
            )
            Text(
                when (d) {
                    UyelikDurumu.BEKLIYOR -> "Onaylanınca pazar yeri ve sohbet kendiliğinden açılır."
                    UyelikDurumu.RED -> "Bilgilerinizi kontrol edip yeniden başvurabilirsiniz."
                    // The reason prefix is added only when engelSebebi is not blank.
                    UyelikDurumu.KALDIRILDI -> "${if (Portal.engelSebebi.isNotBlank()) "Sebep: ${Portal.engelSebebi}. " else ""}Örnek Firma ile iletişime geçin: WhatsApp 0500 000 00 00"
                    else -> "Yalnız onaylı telefoncu dükkânları katılabilir."
                }, color = Renk.soluk, fontSize = 14.sp,
            )
        }
    }

    // The feature list only shows while there is no membership or the status is unknown.
    if (d == UyelikDurumu.YOK || d == UyelikDurumu.BILINMIYOR) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                Simge.takas to "İkinci el cihazınızı tek tıkla diğer dükkânlara ilan edin",
                Simge.kutu to "Stoktaki parça ve aksesuarları satışa açın, aradığınız parçayı sorun",
                Simge.mesaj to "Dükkânlarla uçtan uca şifreli mesajlaşın, genel odada konuşun",
            ).forEach { (s, t) ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(s, null, Modifier.size(18.dp), tint = k.renk)
                    Text(t, color = Renk.yazi, fontSize = 14.sp)
                }
            }
        }
    }

    // A pending non-manager still gets the refresh button but not the edit button; any other
    // non-manager only gets the note.
    if (bekliyor) {
        BilgiNotu("Başvuru Örnek Firma'ya iletildi. Onay genelde aynı gün verilir. Bu ekranı kapatabilirsiniz; onaylanınca kendiliğinden açılır.")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CamDugme("Durumu yenile", Simge.sifirla) { calistir { Portal.durumuYenile() } }
            if (yonetici) CamDugme("Bilgileri düzelt", Simge.duzenle) { formAcik.value = true }
        }
    } else if (!yonetici) {
        BilgiNotu("Başvuruyu dükkânın yönetici hesabı yapabilir.")
    }

    if (formGoster) {
        BolumEtiketi("Diğer dükkânlar sizi bu bilgilerle görür")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Input past the limit is cut off: 70 pasted characters keep the first 60. Name and
            // contact allow 60, phone 20, province and district 30.
            Alan("Dükkân adı", ad, { ad = it.take(60) }, Modifier.weight(1f))
            Alan("Yetkili", yetkili, { yetkili = it.take(60) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Alan("Telefon", tel, { tel = it.take(20) }, Modifier.weight(1f))
            Alan("İl", il, { il = it.take(30) }, Modifier.weight(1f))
            Alan("İlçe", ilce, { ilce = it.take(30) }, Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (mesgul) CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
            // Disabling the button while busy stops a second submission before the first one
            // finishes.
            AltinDugme(if (bekliyor) "Güncelle" else "Başvur", Simge.ileri, enabled = !mesgul, onClick = {
                if (ad.isBlank() || tel.isBlank() || il.isBlank()) {
                    hata = "Dükkân adı, telefon ve il gerekli."
                } else {
                    // resmiOlabilir is true only when the form was opened through the edit button
                    // of a pending application.
                    calistir { Portal.kaydet(ad, yetkili, tel, il, ilce, resmiOlabilir = formAcik.value) }
                }
            })
        }
    } else if (mesgul) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
    }

    // A validation message or a failed action stays until the next calistir call clears it; typing
    // in a field does not clear it.
    hata?.let { Uyari(it) }
}
