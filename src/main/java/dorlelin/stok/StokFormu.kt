/*
 * The add/edit window for one product. A new product starts in the currency last used
 * (stok_son_doviz). For a dollar product the prices are typed in dollars and their TL value at
 * the shop rate is shown; the rate is refreshed through StokFormuDovizGuncelle when dollars are
 * chosen. The purchase price is left out for users without Izin.ALIS. Saving goes through
 * StokDeposu.kaydet, whose refusals (blank name, duplicate barcode, too few in stock) are shown.
 */
package dorlelin.stok

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Depolar
import dorlelin.ekran.Doviz
import dorlelin.ekran.Kisim
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tlBirim
import dorlelin.tutarFiltrele
import dorlelin.veri.Stok
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StokFormu(depo: StokDeposu, s: Stok, alisGorur: Boolean, kapat: () -> Unit, kaydedildi: (Long) -> Unit) {
    val ilk = remember(s) {
        if (s.id == 0L) s.copy(doviz = try { Depolar.vt.ayar("stok_son_doviz") } catch (e: Exception) { null } ?: "TL") else s
    }
    var ad by remember { mutableStateOf(ilk.ad) }
    var kategori by remember { mutableStateOf(ilk.kategori) }
    var kod by remember { mutableStateOf(ilk.kod) }
    var markaModel by remember { mutableStateOf(ilk.markaModel) }
    var imei by remember { mutableStateOf(ilk.imei) }
    var adet by remember { mutableStateOf(if (ilk.adet != 0) "${ilk.adet}" else "") }
    var kritik by remember { mutableStateOf(if (ilk.kritik != 0) "${ilk.kritik}" else "") }
    var dolar by remember { mutableStateOf(ilk.dolar) }
    var alis by remember { mutableStateOf((if (ilk.dolar) ilk.alisDoviz else ilk.alis).takeIf { it != 0L }?.toString().orEmpty()) }
    var satis by remember { mutableStateOf((if (ilk.dolar) ilk.satisDoviz else ilk.satis).takeIf { it != 0L }?.toString().orEmpty()) }
    var not by remember { mutableStateOf(ilk.not) }
    var hata by remember { mutableStateOf<String?>(null) }
    val gruplar = remember(depo.surum) { depo.gruplar() }

    LaunchedEffect(dolar) { if (dolar) withContext(Dispatchers.IO) { StokFormuDovizGuncelle()() } }
    val kur = remember(Doviz.surum, dolar) { if (dolar) Doviz.dukkanUsd() else null }
    fun tutar(m: String) = tutarFiltrele(m).substringBefore(',').toLongOrNull() ?: 0L

    val kaydet = {
        hata = try {
            val a = tutar(alis); val st = tutar(satis)
            val yeni = ilk.copy(
                ad = ad, kategori = kategori, kod = kod, markaModel = markaModel, imei = imei,
                adet = adet.toIntOrNull() ?: 0, kritik = kritik.toIntOrNull() ?: 0, not = not,
                doviz = if (dolar) "USD" else "TL",
                // Dolar üründe TL sütunları kur alınamadığında gösterilecek son karşılıklardır.
                alis = if (dolar) kur?.let { tlKarsilik(a, it) } ?: ilk.alis else a,
                satis = if (dolar) kur?.let { tlKarsilik(st, it) } ?: ilk.satis else st,
                alisDoviz = if (dolar) a else 0L, satisDoviz = if (dolar) st else 0L,
            )
            kaydedildi(depo.kaydet(yeni))
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }

    Pencere(
        baslik = if (s.id == 0L) "Yeni ürün" else "Ürünü düzenle", alt = if (s.id == 0L) "" else s.ad,
        simge = Kisim.STOK.simge(), renk = Kisim.STOK.renk, renk2 = Kisim.STOK.renk2, genislik = 560.dp, kapat = kapat,
        altKisim = {
            CamDugme("Vazgeç", tikla = kapat)
            AltinDugme("Kaydet", Simge.tik) { kaydet() }
        },
    ) {
        Alan("Ürün adı", ad, { ad = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Alan("Grup", kategori, { kategori = it }, Modifier.weight(1f), oneriler = gruplar)
            Alan("Marka / model", markaModel, { markaModel = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Alan("Barkod", kod, { kod = it.trim() }, Modifier.weight(1f))
            CamDugme("Yeni barkod") { kod = depo.yeniBarkod() }
        }
        Alan("IMEI / seri no", imei, { imei = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Alan("Adet", adet, { adet = it.filter(Char::isDigit) }, Modifier.weight(1f))
            Alan("Kritik adet", kritik, { kritik = it.filter(Char::isDigit) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Fiyat birimi", color = Renk.soluk, fontSize = 13.sp)
            Cip("TL", !dolar, Kisim.STOK.renk) { dolar = false }
            Cip("Dolar ($)", dolar, Renk.yesil) { dolar = true }
        }
        val birim = if (dolar) "$" else "TL"
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (alisGorur) Alan("Alış ($birim)", alis, { alis = tutarFiltrele(it) }, Modifier.weight(1f))
            Alan("Satış ($birim)", satis, { satis = tutarFiltrele(it) }, Modifier.weight(1f), enter = { kaydet() })
        }
        if (dolar) Text(
            if (kur == null) "Dolar kuru alınamadı; TL karşılıkları kur gelince hesaplanır."
            else "Dükkân kuru ${"%.4f".format(kur)} · satış ≈ ${tlBirim(tlKarsilik(tutar(satis), kur))}" +
                if (alisGorur) " · alış ≈ ${tlBirim(tlKarsilik(tutar(alis), kur))}" else "",
            color = Renk.soluk, fontSize = 12.sp,
        )
        Alan("Not", not, { not = it })
        hata?.let { Uyari(it) }
    }
}
