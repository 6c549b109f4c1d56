/*
 * Fetches a fresh rate on the IO dispatcher; on success it saves the rate with Doviz.yaz, puts it
 * in kur and passes it to yenilendi, and otherwise writes an error message to durum.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Depolar
import dorlelin.tarihGoster
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId

/** Kuru arka planda yeniden çeker ve sonucu durumlara yazar. */
private suspend fun dovizPenceresiYenile(
    yenilendi: (Doviz.Kur) -> Unit,
    yenileniyor: MutableState<Boolean>,
    kur: MutableState<Doviz.Kur?>,
    durum: MutableState<String?>,
) {
    val yeni = withContext(Dispatchers.IO) { dovizPenceresiKurCek() }
    // Cleared whether or not a rate came back, so the refreshing flag ends once the fetch returns.
    yenileniyor.value = false
    if (yeni != null) {
        Doviz.yaz(yeni)
        kur.value = yeni
        yenilendi(yeni)
    } else {
        durum.value = "Kur alınamadı. İnternet bağlantısını kontrol edin."
    }
}

/**
 * Kur penceresi: TCMB dolar ve euro satış kuru, alındığı saat, dükkânın dolar payı (%0–5) ve
 * o payla dükkân kuru; Yenile kuru hemen yeniden çeker.
 */
@Composable
fun DovizPenceresi(kapat: () -> Unit, yenilendi: (Doviz.Kur) -> Unit = {}) {
    val kur = remember { mutableStateOf(Doviz.oku()) }
    val yenileniyor = remember { mutableStateOf(false) }
    val durum = remember { mutableStateOf<String?>(null) }
    val kapsam = rememberCoroutineScope()
    val pay = remember(Doviz.surum) { (try { Depolar.vt.ayar("doviz_pay") } catch (e: Exception) { null })?.toIntOrNull()?.coerceIn(0, 5) ?: 0 }
    val dukkan = remember(Doviz.surum) { Doviz.dukkanUsd() }
    val adres = remember { mutableStateOf(try { Depolar.vt.ayar("doviz_sunucu") } catch (e: Exception) { null }.orEmpty()) }
    Pencere(
        baslik = "Döviz kuru", alt = "TCMB satış kuru", simge = Simge.kart, renk = Renk.yesil, kapat = kapat,
        altKisim = {
            CamDugme("Kapat", tikla = kapat)
            AltinDugme(if (yenileniyor.value) "Yenileniyor…" else "Yenile", Simge.sifirla, etkin = !yenileniyor.value) {
                yenileniyor.value = true
                durum.value = null
                // Kur sayfasının adresi değiştiyse önce kaydedilir; boş bırakılınca TCMB'ye döner.
                try { Depolar.vt.ayarYaz("doviz_sunucu", adres.value.trim().ifBlank { null }) } catch (e: Exception) { }
                kapsam.launch { dovizPenceresiYenile(yenilendi, yenileniyor, kur, durum) }
            }
        },
    ) {
        val k = kur.value
        if (k == null) Text("Kur henüz alınmadı.", color = Renk.soluk)
        else {
            Text("1 $ = ${"%.4f".format(k.usd)} TL", color = Renk.yazi, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("1 € = ${"%.4f".format(k.eur)} TL", color = Renk.yazi, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            val z = Instant.ofEpochMilli(k.zaman).atZone(ZoneId.systemDefault()).toLocalDateTime()
            Text("Alındı: ${tarihGoster(z.toString())} ${z.toLocalTime().toString().take(5)}", color = Renk.soluk, fontSize = 12.sp)
        }
        Text("Dolarlı ürünlerde dükkân payı", color = Renk.soluk, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (0..5).forEach { p -> Cip("%$p", pay == p, Renk.yesil) { Doviz.payDegisti(p) } }
        }
        if (dukkan != null) Text("Dükkân kuru: 1 $ = ${"%.4f".format(dukkan)} TL", color = Renk.yesil, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Alan("Kur sayfası adresi", adres.value, { adres.value = it }, ipucu = "https://www.tcmb.gov.tr")
        durum.value?.let { Uyari(it) }
    }
}
