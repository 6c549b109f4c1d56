/*
 * The credit ledger section: a customer list with search, filters, the saved sort and totals on
 * the left, and the chosen customer's card with its movements by month on the right. Every write
 * goes through VeresiyeDeposu, and a store error (a missing permission, a blank name or amount)
 * shows as the message it carries. The lists are read again whenever depo.surum changes.
 */
package dorlelin.veresiye

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.ayAdi
import dorlelin.ekran.Gezinme
import dorlelin.ekran.Kisim
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AramaKutusu
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.SayfaBasligi
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import dorlelin.tl
import dorlelin.tlBirim
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.jetbrains.skia.Image as SkiaImage

/** Ay başlıklarının zemini. */
internal val ARKA: Color get() = Renk.yuzey

private val GUN_AY_YIL = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** "2026-03" → "Mart 2026". */
fun ayBasligi(yilAy: String): String {
    val ay = yilAy.drop(5).take(2).toIntOrNull() ?: return yilAy
    return "${ayAdi(ay)} ${yilAy.take(4)}"
}

/** İnce ayırıcı çizgi; kalınlık dp olarak. */
@Composable
fun Cizgi(kalinlik: Float) {
    Box(Modifier.fillMaxWidth().height(kalinlik.dp).background(Renk.cizgi))
}

/** Kullanıcının yazdığı tutar; rakam dışı her şey atılır, boşsa 0 (depo reddeder). */
internal fun tutarOku(s: String): Long = s.filter(Char::isDigit).take(15).toLongOrNull() ?: 0L

/** "14.03.2026" ya da ISO tarih; okunamazsa null. */
internal fun tarihOku(s: String): LocalDate? = try {
    if ('.' in s) LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("d.M.yyyy")) else LocalDate.parse(s.trim())
} catch (_: Exception) { null }

internal fun tarihYaz(iso: String): String = try { LocalDate.parse(iso.take(10)).format(GUN_AY_YIL) } catch (_: Exception) { iso }

/** Hareketleri aylara böler: her ayın başlığı, ardından o ayın satırları yürüyen bakiyeyle (yeniden eskiye). */
internal fun hareketOgeleri(l: List<Hareket>): List<HareketOgesi> {
    var b = 0L
    val satirlar = l.map { h -> b += if (h.borc) h.tutar else -h.tutar; HareketOgesi.Satir(h, b) }
    return satirlar.reversed().groupBy { it.h.tarih.take(7) }.flatMap { (ay, s) ->
        listOf(HareketOgesi.Baslik(ay, s.filter { it.h.borc }.sumOf { it.h.tutar },
            s.filterNot { it.h.borc }.sumOf { it.h.tutar })) + s
    }
}

@Composable
fun CariSatiri(o: CariOzet, secili: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (secili) Kisim.VERESIYE.renk.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(o.cari.ad.trim().take(1).uppercase(), 36.dp, listOf(Kisim.VERESIYE.renk, Kisim.VERESIYE.renk2), soluk = o.bakiye == 0L)
        Column(Modifier.weight(1f)) {
            Text(o.cari.ad, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            val alt = listOf(o.cari.telefon, adresYeri(o.cari.adres)).filter { it.isNotBlank() }.joinToString(" · ")
            if (alt.isNotBlank()) Text(alt, color = Renk.soluk, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(o.bakiye.tlBirim(), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                color = when { o.bakiye > 0 -> Renk.kirmizi; o.bakiye < 0 -> Renk.yesil; else -> Renk.soluk })
            if (o.odemesizGun >= GECIKME_GUN) Text("${o.odemesizGun} gün", color = Renk.turuncu, fontSize = 11.sp)
        }
    }
}

@Composable
fun HareketSatiri(h: Hareket, bakiyeSonra: Long, onDuzenle: () -> Unit, onSil: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onDuzenle).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tarihYaz(h.tarih), color = Renk.soluk, fontSize = 12.sp, modifier = Modifier.width(78.dp))
        Column(Modifier.weight(1f)) {
            Text(h.aciklama.ifBlank { if (h.borc) "Borç" else "Tahsilat" }, color = Renk.yazi, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (h.kullanici.isNotBlank()) Text(h.kullanici, color = Renk.soluk, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text((if (h.borc) "+ " else "− ") + h.tutar.tlBirim(), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                color = if (h.borc) Renk.kirmizi else Renk.yesil)
            Text("bakiye ${bakiyeSonra.tl()}", color = Renk.soluk, fontSize = 11.sp)
        }
        Text("Sil", color = Renk.kirmizi, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onSil).padding(6.dp))
    }
}

@Composable
fun VeresiyeEkrani(depo: VeresiyeDeposu, geri: () -> Unit) {
    val k = Kisim.VERESIYE
    var arama by remember { mutableStateOf("") }
    var filtre by remember { mutableStateOf(CariFiltre.TUMU) }
    var sira by remember { mutableStateOf(CariSira.entries.firstOrNull { it.name == depo.siraAyari() } ?: CariSira.SON_ISLEM) }
    val seciliId = remember { mutableStateOf(0L) }
    var cariFormu by remember { mutableStateOf<Cari?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }

    // Gezinme'den gelen istek: bir cariyi aç, yeni cari formu ya da filtre.
    LaunchedEffect(Gezinme.istek) {
        val i = Gezinme.al(Kisim.VERESIYE) ?: return@LaunchedEffect
        i.secili?.let { seciliId.value = it; arama = ""; filtre = CariFiltre.TUMU }
        if (i.yeni) cariFormu = Cari()
        i.filtre?.let { f -> CariFiltre.entries.firstOrNull { it.name == f || it.ad == f }?.let { filtre = it } }
    }

    val surum = depo.surum
    val liste = remember(surum, arama, filtre, sira) { depo.liste(arama, filtre, sira) }
    val ozet = remember(surum) { depo.ozet() }
    val buAy = remember(surum) { depo.buAy() }

    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SayfaBasligi(k.simge(), k.renk, k.renk2, k.ad, "${ozet.cari} cari · ${ozet.borclu} borçlu · ${ozet.geciken} geciken") {
            AltinDugme("Yeni cari", tikla = { cariFormu = Cari() })
            CamDugme("◀ Ana sayfa") { geri() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Ozet("Toplam alacak", ozet.alacak.tlBirim(), Renk.kirmizi)
            Ozet("Bu ay tahsilat", buAy.first.tlBirim(), Renk.yesil)
            Ozet("Bu ay yeni borç", buAy.second.tlBirim(), Renk.turuncu)
        }
        hata?.let { Uyari(it) }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.width(400.dp).fillMaxHeight().kart(k.renk), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AramaKutusu(arama, { arama = it }, "Ad, şirket, adres ya da telefon", Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        CariFiltre.entries.forEach { f -> Cip(f.ad, filtre == f, k.renk) { filtre = f } }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${liste.size} cari · ${liste.sumOf { it.bakiye }.tlBirim()}", color = Renk.soluk,
                            fontSize = 12.sp, modifier = Modifier.weight(1f))
                        SiraSecimi(sira) { sira = it; depo.siraAyariYaz(it.name) }
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(liste, key = { it.cari.id }) { o ->
                        CariSatiri(o, o.cari.id == seciliId.value, remember(o) { CariSecmeTiklama(o, seciliId) })
                        Cizgi(0.6f)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight().kart(k.renk)) {
                val c = remember(surum, seciliId.value) { depo.cari(seciliId.value) }
                if (c == null) Text(if (ozet.cari == 0) "Cari yok. \"Yeni cari\" ile ekleyin." else "Soldan bir cari seçin.",
                    color = Renk.soluk, modifier = Modifier.align(Alignment.Center))
                else CariDetay(depo, c, { cariFormu = c }, { hata = it })
            }
        }
    }

    cariFormu?.let { c ->
        CariFormu(depo, c, kapat = { cariFormu = null }, kaydedildi = { id -> cariFormu = null; seciliId.value = id; hata = null })
    }
}

@Composable
private fun Ozet(baslik: String, deger: String, renk: Color) {
    Column(Modifier.kart(renk, 14.dp).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(baslik, color = Renk.soluk, fontSize = 12.sp)
        Text(deger, color = renk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun SiraSecimi(sira: CariSira, sec: (CariSira) -> Unit) {
    var acik by remember { mutableStateOf(false) }
    Box {
        Text("${sira.ad} ▾", color = Renk.yazi, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { acik = true }.padding(6.dp))
        DropdownMenu(acik, { acik = false }) {
            CariSira.entries.forEach { s -> DropdownMenuItem({ Text(s.ad) }, { acik = false; sec(s) }) }
        }
    }
}

/** Seçili carinin kartı: bilgiler, bakiye, düğmeler ve aylara bölünmüş hareketler. */
@Composable
private fun CariDetay(depo: VeresiyeDeposu, c: Cari, duzenle: () -> Unit, hataGoster: (String?) -> Unit) {
    val surum = depo.surum
    val hareketler = remember(surum, c.id) { depo.hareketler(c.id) }
    val bakiye = remember(surum, c.id) { depo.bakiye(c.id) }
    val foto = remember(surum, c.id) { depo.foto(c.id)?.let { b -> runCatching { SkiaImage.makeFromEncoded(b).toComposeImageBitmap() }.getOrNull() } }
    val ogeler = remember(hareketler) { hareketOgeleri(hareketler) }
    val hareketFormu = remember(c.id) { mutableStateOf<Pair<Boolean, Hareket?>?>(null) }
    val silinecek = remember(c.id) { mutableStateOf<Hareket?>(null) }
    var onay by remember(c.id) { mutableStateOf<String?>(null) }
    fun dene(blok: () -> Unit) = try { blok(); hataGoster(null) } catch (e: Exception) { hataGoster(e.message ?: e.toString()) }
    val satir = remember(ogeler) { CariDetayOge(ogeler, hareketFormu, silinecek) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (foto != null) Image(foto, "Fotoğraf", Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
            else Avatar(c.ad.trim().take(1).uppercase(), 64.dp, listOf(Kisim.VERESIYE.renk, Kisim.VERESIYE.renk2))
            Column(Modifier.weight(1f)) {
                Text(c.ad, color = Renk.yazi, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                listOf(listOf(c.telefon, c.telefon2).filter { it.isNotBlank() }.joinToString(" · "), c.sirket, c.adres, c.not)
                    .filter { it.isNotBlank() }.forEach { Text(it, color = Renk.soluk, fontSize = 12.sp, maxLines = 2) }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Bakiye", color = Renk.soluk, fontSize = 12.sp)
                Text(bakiye.tlBirim(), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                    color = when { bakiye > 0 -> Renk.kirmizi; bakiye < 0 -> Renk.yesil; else -> Renk.soluk })
            }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AltinDugme("Borç yaz", tikla = { hareketFormu.value = true to null })
            AltinDugme("Tahsilat al", tikla = { hareketFormu.value = false to null })
            Spacer(Modifier.weight(1f))
            CamDugme("Düzenle") { duzenle() }
            if (bakiye != 0L) CamDugme("Hesabı kapat") { onay = "kapat" }
            CamDugme("Sil") { onay = "sil" }
        }
        Spacer(Modifier.height(10.dp))
        Cizgi(1f)
        if (ogeler.isEmpty()) Text("Hareket yok.", color = Renk.soluk, modifier = Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(ogeler.size, key = { i -> ogeler[i].let { if (it is HareketOgesi.Satir) it.h.id else (it as HareketOgesi.Baslik).yilAy } }) { i ->
                satir(this, i)
            }
        }
    }

    hareketFormu.value?.let { (borc, h) ->
        HareketFormu(depo, c, borc, h, kapat = { hareketFormu.value = null })
    }
    silinecek.value?.let { h ->
        OnayPenceresi("Hareket silinsin mi?", "${tarihYaz(h.tarih)} · ${if (h.borc) "borç" else "tahsilat"} ${h.tutar.tlBirim()}",
            { silinecek.value = null }) { dene { depo.hareketSil(h) }; silinecek.value = null }
    }
    when (onay) {
        "kapat" -> OnayPenceresi("Hesap kapatılsın mı?", "${c.ad}: ${bakiye.tlBirim()} bakiye ters bir hareketle sıfırlanır.",
            { onay = null }) { dene { depo.hesabiSifirla(c) }; onay = null }
        "sil" -> OnayPenceresi("Cari silinsin mi?", "${c.ad} ve tüm hareketleri silinir (bakiye ${bakiye.tlBirim()}).",
            { onay = null }) { dene { depo.cariSil(c) }; onay = null }
    }
}

@Composable
private fun OnayPenceresi(baslik: String, metin: String, kapat: () -> Unit, onayla: () -> Unit) {
    Pencere(baslik, simge = Simge.defter, renk = Kisim.VERESIYE.renk, kapat = kapat, altKisim = {
        CamDugme("Vazgeç") { kapat() }
        AltinDugme("Evet", tikla = onayla)
    }) {
        Text(metin, color = Renk.yazi, fontSize = 14.sp)
    }
}

@Composable
private fun HareketFormu(depo: VeresiyeDeposu, c: Cari, borc: Boolean, eski: Hareket?, kapat: () -> Unit) {
    var tur by remember { mutableStateOf(borc) }
    var tutar by remember { mutableStateOf(eski?.tutar?.toString() ?: "") }
    var aciklama by remember { mutableStateOf(eski?.aciklama ?: "") }
    var tarih by remember { mutableStateOf(tarihYaz(eski?.tarih ?: LocalDate.now().toString())) }
    var hata by remember { mutableStateOf<String?>(null) }
    val oneriler = remember { depo.aciklamalar() }
    fun kaydet() {
        try {
            val t = tarihOku(tarih) ?: error("Tarihi GG.AA.YYYY biçiminde yazın")
            val h = Hareket(eski?.id ?: 0, c.id, t.toString(), tur, tutarOku(tutar), aciklama)
            if (eski == null) depo.hareketEkle(h) else depo.hareketGuncelle(eski, h)
            kapat()
        } catch (e: Exception) { hata = e.message ?: e.toString() }
    }
    Pencere(if (eski == null) (if (borc) "Borç yaz" else "Tahsilat al") else "Hareketi düzelt", c.ad,
        Simge.defter, Kisim.VERESIYE.renk, kapat = kapat, altKisim = {
            CamDugme("Vazgeç") { kapat() }
            AltinDugme("Kaydet", tikla = { kaydet() })
        }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Cip("Borç", tur, Renk.kirmizi) { tur = true }
            Cip("Tahsilat", !tur, Renk.yesil) { tur = false }
        }
        Alan("Tutar (TL)", tutar, { tutar = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enter = { kaydet() }, buyukYazi = true)
        Alan("Açıklama", aciklama, { aciklama = it }, Modifier.fillMaxWidth(), oneriler = oneriler, enter = { kaydet() })
        Alan("Tarih", tarih, { tarih = it }, Modifier.fillMaxWidth(), ipucu = "GG.AA.YYYY", enter = { kaydet() })
        hata?.let { Uyari(it) }
    }
}

@Composable
private fun CariFormu(depo: VeresiyeDeposu, c: Cari, kapat: () -> Unit, kaydedildi: (Long) -> Unit) {
    var ad by remember { mutableStateOf(c.ad) }
    var telefon by remember { mutableStateOf(c.telefon) }
    var telefon2 by remember { mutableStateOf(c.telefon2) }
    var adres by remember { mutableStateOf(c.adres) }
    var sirket by remember { mutableStateOf(c.sirket) }
    var babaAdi by remember { mutableStateOf(c.babaAdi) }
    var tc by remember { mutableStateOf(c.tc) }
    var eposta by remember { mutableStateOf(c.eposta) }
    var not by remember { mutableStateOf(c.not) }
    var foto by remember { mutableStateOf(if (c.id != 0L) depo.foto(c.id) else null) }
    var fotoDegisti by remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }
    val adresler = remember { depo.adresler() }
    val ayni = remember(telefon, telefon2) { depo.telefonlaBul(telefon, c.id) ?: depo.telefonlaBul(telefon2, c.id) }
    fun kaydet() {
        try {
            val id = depo.cariKaydet(c.copy(ad = ad, telefon = telefon, telefon2 = telefon2, adres = adres, sirket = sirket,
                babaAdi = babaAdi, tc = tc, eposta = eposta, not = not))
            if (fotoDegisti) depo.fotoKaydet(id, foto)
            kaydedildi(id)
        } catch (e: Exception) { hata = e.message ?: e.toString() }
    }
    Pencere(if (c.id == 0L) "Yeni cari" else "Cariyi düzenle", c.ad, Simge.defter, Kisim.VERESIYE.renk, 560.dp, kapat = kapat, altKisim = {
        CamDugme("Vazgeç") { kapat() }
        AltinDugme("Kaydet", tikla = { kaydet() })
    }) {
        Alan("Ad soyad", ad, { ad = it }, Modifier.fillMaxWidth())
        Satir {
            Alan("Telefon", telefon, { telefon = it }, Modifier.weight(1f))
            Alan("Telefon 2", telefon2, { telefon2 = it }, Modifier.weight(1f))
        }
        ayni?.let { Uyari("Bu telefon \"${it.ad}\" adına da kayıtlı.", Renk.turuncu) }
        Alan("Adres", adres, { adres = it }, Modifier.fillMaxWidth(), oneriler = adresler)
        Satir {
            Alan("Şirket", sirket, { sirket = it }, Modifier.weight(1f))
            Alan("Baba adı", babaAdi, { babaAdi = it }, Modifier.weight(1f))
        }
        Satir {
            Alan("TC kimlik no", tc, { tc = it }, Modifier.weight(1f))
            Alan("E-posta", eposta, { eposta = it }, Modifier.weight(1f))
        }
        Alan("Not", not, { not = it }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CamDugme(if (foto == null) "Fotoğraf ekle" else "Fotoğrafı değiştir") {
                val fd = FileDialog(null as Frame?, "Fotoğraf seçin", FileDialog.LOAD)
                fd.isVisible = true
                fd.file?.let { foto = File(fd.directory, it).readBytes(); fotoDegisti = true }
            }
            if (foto != null) {
                CamDugme("Fotoğrafı kaldır") { foto = null; fotoDegisti = true }
                Rozet("Fotoğraf var", Renk.mavi)
            }
        }
        hata?.let { Uyari(it) }
    }
}

@Composable
private fun ColumnScope.Satir(icerik: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), content = icerik)
}
