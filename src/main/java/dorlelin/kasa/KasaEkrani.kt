/*
 * The cash book section: the month calendar with each day's net and the year by month on the
 * left; on the right either the chosen day, split by payment method with its entries, or the
 * search results, each of which jumps to its day. Entries are added, edited and deleted through
 * KasaDeposu, and a store error (a missing permission, a zero amount) shows as its message.
 */
package dorlelin.kasa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.ayAdi
import dorlelin.ekran.Kisim
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AramaKutusu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import dorlelin.tlBirim
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

private val GUN_AY_YIL = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Günü seçer; takvim o günün ayına geçer. */
internal fun kasaEkraniGunSec(gun: MutableState<LocalDate>, yil: MutableState<Int>, ay: MutableState<Int>, d: LocalDate) {
    gun.value = d
    yil.value = d.year
    ay.value = d.monthValue
}

private fun tarihYaz(iso: String) = try { LocalDate.parse(iso).format(GUN_AY_YIL) } catch (_: Exception) { iso }

private fun netRenk(n: Long) = when { n > 0 -> Renk.yesil; n < 0 -> Renk.kirmizi; else -> Renk.soluk }

@Composable
fun KayitSatiri(k: KasaKaydi, tarihli: Boolean, gunSec: (() -> Unit)?, duzenle: () -> Unit, sil: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = duzenle).padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (tarihli) Text(tarihYaz(k.tarih), color = Renk.soluk, fontSize = 12.sp, modifier = Modifier.width(76.dp))
        Column(Modifier.weight(1f)) {
            Text(k.aciklama.ifBlank { if (k.gelir) "Gelir" else "Gider" }, color = Renk.yazi, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val alt = listOf(k.kaynak, k.kullanici).filter { it.isNotBlank() }.joinToString(" · ")
            if (alt.isNotBlank()) Text(alt, color = Renk.soluk, fontSize = 11.sp)
        }
        Rozet(k.odeme, Renk.mavi)
        Text((if (k.gelir) "+ " else "− ") + k.tutar.tlBirim(), fontSize = 14.sp, fontWeight = FontWeight.Bold,
            color = if (k.gelir) Renk.yesil else Renk.kirmizi)
        if (gunSec != null) Baglanti("Güne git", Renk.mavi, gunSec)
        Baglanti("Sil", Renk.kirmizi, sil)
    }
}

@Composable
private fun Baglanti(metin: String, renk: Color, tikla: () -> Unit) {
    Text(metin, color = renk, fontSize = 12.sp,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = tikla).padding(6.dp))
}

@Composable
fun KasaEkrani(depo: KasaDeposu, geri: () -> Unit) {
    val k = Kisim.KASA
    val bugun = LocalDate.now()
    val gun = remember { mutableStateOf(bugun) }
    val yil = remember { mutableStateOf(bugun.year) }
    val ay = remember { mutableStateOf(bugun.monthValue) }
    val arama = remember { mutableStateOf("") }
    val duzenlenen = remember { mutableStateOf<KasaKaydi?>(null) }
    val silinecek = remember { mutableStateOf<KasaKaydi?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }

    val surum = depo.surum
    val gunListesi = remember(surum, gun.value) { depo.gun(gun.value) }
    val gunOzeti = remember(gunListesi) { depo.ozet(gunListesi) }
    val ayNetleri = remember(surum, yil.value, ay.value) { depo.ayNetleri(YearMonth.of(yil.value, ay.value)) }
    val aylik = remember(surum, yil.value) { depo.aylik(yil.value) }
    val sonuclar = remember(surum, arama.value) { depo.ara(arama.value) }
    val yeni = { gelir: Boolean -> duzenlenen.value = KasaKaydi(tarih = gun.value.toString(), gelir = gelir, tutar = 0, aciklama = "", odeme = depo.sonOdeme()) }

    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SayfaBasligi(k.simge(), k.renk, k.renk2, k.ad, k.aciklama) {
            AltinDugme("Gelir ekle", tikla = { yeni(true) })
            CamDugme("Gider ekle") { yeni(false) }
            CamDugme("◀ Ana sayfa") { geri() }
        }
        hata?.let { Uyari(it) }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.width(380.dp).fillMaxHeight().kart(k.renk).verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Takvim(YearMonth.of(yil.value, ay.value), gun.value, ayNetleri,
                    { d -> kasaEkraniGunSec(gun, yil, ay, d); arama.value = "" },
                    { m -> val y = YearMonth.of(yil.value, ay.value).plusMonths(m); yil.value = y.year; ay.value = y.monthValue })
                Spacer(Modifier.height(6.dp))
                YilTablosu(yil.value, ay.value, aylik, { yil.value += it }) { m -> ay.value = m }
            }
            Column(Modifier.weight(1f).fillMaxHeight().kart(k.renk)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    AramaKutusu(arama.value, { arama.value = it }, "Açıklamalarda ara", Modifier.fillMaxWidth())
                    if (arama.value.isBlank()) GunBasligi(gun.value, gunOzeti) { d -> kasaEkraniGunSec(gun, yil, ay, d) }
                    else Text("\"${arama.value.trim()}\" için ${sonuclar.size} kayıt", color = Renk.soluk, fontSize = 12.sp)
                }
                val liste: List<Any?> = if (arama.value.isBlank()) gunListesi else sonuclar
                if (liste.isEmpty()) Text(if (arama.value.isBlank()) "Bu gün için kayıt yok." else "Sonuç yok.",
                    color = Renk.soluk, modifier = Modifier.padding(16.dp))
                LazyColumn(Modifier.fillMaxSize()) {
                    if (arama.value.isBlank()) {
                        val satir = KasaEkraniItems10Content(liste, duzenlenen, silinecek)
                        items(liste.size, key = { (liste[it] as KasaKaydi).id }) { i -> satir(this, i) }
                    } else {
                        val satir = KasaEkraniItems8Content(liste, gun, yil, ay, arama, duzenlenen, silinecek)
                        items(liste.size, key = { (liste[it] as KasaKaydi).id }) { i -> satir(this, i) }
                    }
                }
            }
        }
    }

    duzenlenen.value?.let { kayit -> KasaFormu(depo, kayit) { duzenlenen.value = null } }
    silinecek.value?.let { s ->
        Pencere("Kayıt silinsin mi?", simge = k.simge(), renk = k.renk, kapat = { silinecek.value = null }, altKisim = {
            CamDugme("Vazgeç") { silinecek.value = null }
            AltinDugme("Sil", tikla = {
                hata = try { depo.sil(s); null } catch (e: Exception) { e.message ?: e.toString() }
                silinecek.value = null
            })
        }) {
            Text("${tarihYaz(s.tarih)} · ${s.aciklama} · ${if (s.gelir) "gelir" else "gider"} ${s.tutar.tlBirim()}",
                color = Renk.yazi, fontSize = 14.sp)
        }
    }
}

@Composable
private fun GunBasligi(gun: LocalDate, o: GunOzeti, sec: (LocalDate) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CamDugme("◀") { sec(gun.minusDays(1)) }
        Text(gun.format(GUN_AY_YIL), color = Renk.yazi, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        CamDugme("▶") { sec(gun.plusDays(1)) }
        if (gun != LocalDate.now()) CamDugme("Bugün") { sec(LocalDate.now()) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Kutucuk("Gelir", o.gelir, Renk.yesil)
        Kutucuk("Gider", o.gider, Renk.kirmizi)
        Kutucuk("Net", o.net, netRenk(o.net))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        o.odemeye.forEach { (odeme, net) -> Kutucuk(odeme, net, netRenk(net)) }
    }
}

@Composable
private fun Kutucuk(baslik: String, tutar: Long, renk: Color) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).background(renk.copy(alpha = 0.10f)).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(baslik, color = Renk.soluk, fontSize = 12.sp)
        Text(tutar.tlBirim(), color = renk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Ayın takvimi: her günün neti, tıklanınca o gün. */
@Composable
private fun Takvim(ay: YearMonth, secili: LocalDate, netler: Map<LocalDate, Long>, sec: (LocalDate) -> Unit, kaydir: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CamDugme("◀") { kaydir(-1) }
        Text("${ayAdi(ay.monthValue)} ${ay.year}", color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        CamDugme("▶") { kaydir(1) }
    }
    Text("Ay neti: ${netler.values.sum().tlBirim()}", color = netRenk(netler.values.sum()), fontSize = 12.sp)
    Row { listOf("Pt", "Sa", "Ça", "Pe", "Cu", "Ct", "Pz").forEach { Text(it, color = Renk.soluk, fontSize = 11.sp, modifier = Modifier.weight(1f)) } }
    val bos = ay.atDay(1).dayOfWeek.value - 1
    val hucreler = List(bos) { null } + (1..ay.lengthOfMonth()).map { ay.atDay(it) }
    hucreler.chunked(7).forEach { hafta ->
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            (0 until 7).forEach { i ->
                val d = hafta.getOrNull(i)
                Box(Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (d == secili) Kisim.KASA.renk.copy(alpha = 0.25f) else if (d != null) Renk.yuzey else Color.Transparent)
                    .then(if (d != null) Modifier.clickable { sec(d) } else Modifier).padding(3.dp)) {
                    if (d != null) {
                        Text("${d.dayOfMonth}", color = Renk.yazi, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        netler[d]?.let { n -> Text(kisa(n), color = netRenk(n), fontSize = 9.sp, maxLines = 1,
                            modifier = Modifier.align(Alignment.BottomEnd)) }
                    }
                }
            }
        }
    }
}

private fun kisa(n: Long): String = if (kotlin.math.abs(n) >= 10_000) "${n / 1000}b" else n.toString()

/** Yılın ay ay gelir, gider ve neti; tıklanan ay takvimde açılır. */
@Composable
private fun YilTablosu(yil: Int, seciliAy: Int, aylik: Map<Int, Toplam>, yilKaydir: (Int) -> Unit, aySec: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CamDugme("◀") { yilKaydir(-1) }
        Text("$yil yılı", color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        CamDugme("▶") { yilKaydir(1) }
    }
    Row(Modifier.padding(horizontal = 8.dp)) {
        listOf("Ay", "Gelir", "Gider", "Net").forEachIndexed { i, b ->
            Text(b, color = Renk.soluk, fontSize = 11.sp, modifier = if (i == 0) Modifier.width(70.dp) else Modifier.weight(1f))
        }
    }
    (1..12).forEach { m ->
        val t = aylik[m]
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (m == seciliAy) Kisim.KASA.renk.copy(alpha = 0.18f) else Color.Transparent)
            .clickable { aySec(m) }.padding(horizontal = 8.dp, vertical = 2.dp)) {
            Text(ayAdi(m), color = Renk.yazi, fontSize = 12.sp, modifier = Modifier.width(70.dp))
            Text(t?.gelir?.tlBirim() ?: "", color = Renk.yesil, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(t?.gider?.tlBirim() ?: "", color = Renk.kirmizi, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(t?.net?.tlBirim() ?: "", color = netRenk(t?.net ?: 0), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
    }
    val toplam = aylik.values
    Text("Yıl: gelir ${toplam.sumOf { it.gelir }.tlBirim()} · gider ${toplam.sumOf { it.gider }.tlBirim()}",
        color = Renk.soluk, fontSize = 12.sp)
}

@Composable
private fun KasaFormu(depo: KasaDeposu, k: KasaKaydi, kapat: () -> Unit) {
    var gelir by remember { mutableStateOf(k.gelir) }
    var tutar by remember { mutableStateOf(if (k.tutar > 0) k.tutar.toString() else "") }
    var aciklama by remember { mutableStateOf(k.aciklama) }
    var odeme by remember { mutableStateOf(k.odeme) }
    var hata by remember { mutableStateOf<String?>(null) }
    val oneriler = remember { depo.aciklamalar() }
    val fiyatlar = remember { depo.sonFiyatlar() }
    fun kaydet() {
        try {
            val y = k.copy(gelir = gelir, tutar = tutar.toLongOrNull() ?: 0L, aciklama = aciklama, odeme = odeme)
            if (k.id == 0L) depo.ekle(y) else depo.guncelle(y)
            depo.sonOdemeYaz(odeme)
            kapat()
        } catch (e: Exception) { hata = e.message ?: e.toString() }
    }
    Pencere(if (k.id == 0L) (if (k.gelir) "Gelir ekle" else "Gider ekle") else "Kaydı düzelt", tarihYaz(k.tarih),
        Kisim.KASA.simge(), Kisim.KASA.renk, kapat = kapat, altKisim = {
            CamDugme("Vazgeç") { kapat() }
            AltinDugme("Kaydet", tikla = { kaydet() })
        }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Cip("Gelir", gelir, Renk.yesil) { gelir = true }
            Cip("Gider", !gelir, Renk.kirmizi) { gelir = false }
        }
        Alan("Açıklama", aciklama, { a ->
            aciklama = a
            // Bilinen bir açıklama seçilince son fiyatı boş tutara gelir.
            if (tutar.isBlank()) fiyatlar[a]?.let { tutar = it.toString() }
        }, Modifier.fillMaxWidth(), oneriler = oneriler, enter = { kaydet() })
        Alan("Tutar (TL)", tutar, { tutar = it.filter(Char::isDigit).take(15) }, Modifier.fillMaxWidth(), enter = { kaydet() }, buyukYazi = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ODEME_SEKILLERI.forEach { o -> Cip(o, odeme == o, Kisim.KASA.renk) { odeme = o } }
        }
        hata?.let { Uyari(it) }
    }
}
