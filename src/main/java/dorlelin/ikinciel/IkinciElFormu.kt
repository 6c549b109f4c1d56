/*
 * The buy/edit window for one device. Type, brand, model, colour and memory fields suggest the
 * values used before (IkinciElDeposu.secenekler); the IMEI field warns while another record holds
 * the same serial (seriBul). A new device gets its code from the store and, if asked, a cash
 * expense row; editing leaves the cash book alone.
 */
package dorlelin.ikinciel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Depolar
import dorlelin.ekran.Kisim
import dorlelin.kasa.ODEME_SEKILLERI
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Isaret
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tutarFiltrele
import dorlelin.veri.IkinciEl

@Composable
internal fun IkinciElFormu(depo: IkinciElDeposu, e: IkinciEl, alisGorur: Boolean, kapat: () -> Unit, kaydedildi: (Long) -> Unit) {
    var k by remember { mutableStateOf(e) }
    var alis by remember { mutableStateOf(if (e.alis > 0) "${e.alis}" else "") }
    var pil by remember { mutableStateOf(if (e.pil > 0) "${e.pil}" else "") }
    var kasaya by remember { mutableStateOf(true) }
    var odeme by remember { mutableStateOf(Depolar.kasa.sonOdeme()) }
    var hata by remember { mutableStateOf<String?>(null) }
    val oneri = remember(depo.surum) { listOf("tur", "marka", "model", "renk", "hafiza").associateWith { depo.secenekler(it) } }
    val ayniSeri = remember(k.seri) { depo.seriBul(k.seri, e.id) }

    val kaydet = {
        hata = try {
            val yeni = k.copy(alis = tutarFiltrele(alis).substringBefore(',').toLongOrNull() ?: 0L, pil = pil.toIntOrNull() ?: 0)
            val odemeTuru = if (e.id == 0L && kasaya) odeme else null
            val id = depo.kaydet(yeni, odemeTuru)
            if (odemeTuru != null) Depolar.kasa.sonOdemeYaz(odemeTuru)
            kaydedildi(id)
            null
        } catch (x: Exception) {
            x.message ?: x.javaClass.simpleName
        }
    }

    Pencere(
        baslik = if (e.id == 0L) "Cihaz al" else "Cihazı düzenle", alt = if (e.id == 0L) "Kod kayıtta verilir" else e.kod,
        simge = Kisim.IKINCI.simge(), renk = Kisim.IKINCI.renk, renk2 = Kisim.IKINCI.renk2, genislik = 600.dp, kapat = kapat,
        altKisim = {
            CamDugme("Vazgeç", tikla = kapat)
            AltinDugme("Kaydet", Simge.tik) { kaydet() }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Alan("Tür", k.tur, { k = k.copy(tur = it) }, Modifier.weight(1f), oneriler = oneri.getValue("tur"))
            Alan("Marka", k.marka, { k = k.copy(marka = it) }, Modifier.weight(1f), oneriler = oneri.getValue("marka"))
            Alan("Model", k.model, { k = k.copy(model = it) }, Modifier.weight(1f), oneriler = oneri.getValue("model"))
        }
        Alan("IMEI / seri no", k.seri, { k = k.copy(seri = it.trim()) })
        ayniSeri?.let { Uyari("Bu IMEI başka kayıtta var: ${it.kod} · ${it.cihaz}" + if (it.satildi) " (satılmış)" else " (stokta)", Renk.turuncu) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Alan("Renk", k.renk, { k = k.copy(renk = it) }, Modifier.weight(1f), oneriler = oneri.getValue("renk"))
            Alan("Hafıza", k.hafiza, { k = k.copy(hafiza = it) }, Modifier.weight(1f), oneriler = oneri.getValue("hafiza"))
            Alan("Pil sağlığı (%)", pil, { pil = it.filter(Char::isDigit).take(3) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Isaret(k.kutu, "Kutu") { k = k.copy(kutu = !k.kutu) }
            Isaret(k.fatura, "Fatura") { k = k.copy(fatura = !k.fatura) }
            Isaret(k.garanti, "Garanti") { k = k.copy(garanti = !k.garanti) }
            Isaret(k.sifir, "Sıfır cihaz") { k = k.copy(sifir = !k.sifir) }
        }
        if (k.garanti) Alan("Garanti bitişi (YYYY-AA-GG)", k.garantiBitis, { k = k.copy(garantiBitis = it.trim()) })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Alan("Satıcı", k.satici, { k = k.copy(satici = it) }, Modifier.weight(1f))
            Alan("Telefon", k.telefon, { k = k.copy(telefon = it) }, Modifier.weight(1f))
            Alan("Kimlik no", k.kimlik, { k = k.copy(kimlik = it) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (alisGorur || e.id == 0L) Alan("Alış fiyatı (TL)", alis, { alis = tutarFiltrele(it) }, Modifier.weight(1f))
            Alan("Alış tarihi (YYYY-AA-GG)", k.tarih, { k = k.copy(tarih = it.trim()) }, Modifier.weight(1f))
        }
        Alan("Not", k.not, { k = k.copy(not = it) })
        if (e.id == 0L) {
            Isaret(kasaya, "Satıcıya ödemeyi kasaya gider yaz") { kasaya = !kasaya }
            if (kasaya) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ODEME_SEKILLERI.forEach { o -> Cip(o, odeme == o, Renk.yesil) { odeme = o } }
            }
        } else {
            Text("Düzenleme kasaya dokunmaz.", color = Renk.soluk, fontSize = 12.sp)
        }
        hata?.let { Uyari(it) }
    }
}
