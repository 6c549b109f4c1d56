/*
 * Builds the label settings screen: the left column edits an EtiketAyar value `a` for the chosen
 * label type, and the right column shows a rendered preview and can send a test print. Every
 * control replaces `a` with a changed copy and then calls kaydet, which saves that copy under the
 * current type. The second-hand and stock content choices live in their own selection objects and
 * are written through their own yaz calls. The preview is rebuilt only when one of its remember
 * keys changes. The test print runs the same sample on the IO dispatcher and reports the outcome
 * in a status line.
 */
package dorlelin.etiket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Isaret
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import java.awt.image.BufferedImage
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Etiket ayarları ekranı: solda yazıcı ve etiket türüne göre ayarlar,
 * sağda örnek veriyle önizleme ve deneme baskısı.
 */
@Composable
fun EtiketAyarlari(vt: Vt) {
    val kapsam = rememberCoroutineScope()
    // Printers are listed once, the first time this screen is composed, so a printer installed
    // while the screen stays open does not appear until the screen is composed again.
    val yaziciListesi = remember { yazicilar() }

    // Reads the stored settings for one label type and gives it the printer list. It is used for
    // the first value and again whenever the type chip changes.
    fun ilkAyar(t: EtiketTuru): EtiketAyar = etiketAyariOku(vt, t, yaziciListesi)

    var tur by remember { mutableStateOf(EtiketTuru.SERVIS) }
    // Starts with the SERVIS settings so that `a` matches the initial `tur` above.
    var a by remember { mutableStateOf(ilkAyar(EtiketTuru.SERVIS)) }
    // Second-hand and stock content choices are kept apart from `a`. Their toggles write them
    // straight to storage and never call kaydet.
    var ieSec by remember { mutableStateOf(IkinciElEtiketSecim.oku(vt)) }
    var stSec by remember { mutableStateOf(StokEtiketSecim.oku(vt)) }
    // The width and height fields keep their raw text apart from `a`. Partly typed input such as
    // "62," stays visible even though it cannot be parsed yet.
    var genMetni by remember { mutableStateOf(mmYaz(a.genMm)) }
    var yukMetni by remember { mutableStateOf(mmYaz(a.yukMm)) }
    // A null `durum` hides the status line at the bottom. `hata` picks its colour, red on failure
    // and green on success.
    var durum by remember { mutableStateOf<String?>(null) }
    var hata by remember { mutableStateOf(false) }
    // Index of the sample record in the preview. Each use clamps it to the size of that type's
    // sample list: 0..2 for service, 0..1 for second-hand, and a single stock sample.
    var ornekNo by remember { mutableStateOf(0) }
    var aksSecenek by remember { mutableStateOf(servisAksesuarSecenekleri(vt).joinToString(", ")) }
    // This is read again on every recomposition and used as a preview key, so renaming the firm
    // redraws the preview.
    val firmaAdi = FirmaDurumu.firma.ad

    // Onizleme icin her turun ornek verisi.
    val ornekler = remember {
        // The three service samples differ on purpose. Sample 1 is paid in full (150_000 of
        // 150_000), sample 2 only in part (50_000 of 200_000), and sample 3 leaves out password,
        // accessory and fee.
        listOf(
            Servis(
                id = 1, musteri = "Ali Demir", telefon = "0500 123 45 67",
                cihaz = "iPhone 11", sifre = "desen:147896", ariza = "Açılmıyor",
                aksesuar = "Kılıf, Şarj aleti, Kutu",
                ucret = 150_000, alinan = 150_000,
            ),
            Servis(
                id = 2, musteri = "Ahmet Yılmaz", telefon = "0532 000 00 00",
                cihaz = "Samsung A54", sifre = "1234", ariza = "Ekran kırık, dokunmatik yok",
                aksesuar = "Kılıf", ucret = 200_000, alinan = 50_000,
            ),
            Servis(
                id = 3, musteri = "Mehmet Kaya", telefon = "0555 111 22 33",
                cihaz = "Xiaomi Redmi Note 12", ariza = "Şarj almıyor",
            ),
        )
    }
    val ieOrnekler = remember {
        // The warranty end date is three months after today. It is computed once when first
        // remembered and uses LocalDate's ISO text, for example 2025-06-01.
        val son = LocalDate.now().plusMonths(3).toString()
        listOf(
            IkinciEl(
                id = 12, kod = "IE000012", marka = "Apple", model = "iPhone 13 Pro",
                renk = "Mavi", hafiza = "128", pil = 87,
                kutu = true, fatura = true, garanti = true, garantiBitis = son,
                satisFiyat = 1_850_000,
            ),
            IkinciEl(
                id = 13, kod = "IE000013", marka = "Samsung", model = "Galaxy A54 5G",
                renk = "Siyah", hafiza = "256", pil = 92,
                kutu = false, fatura = false, garanti = true,
            ),
        )
    }
    val stOrnek = remember {
        Stok(
            id = 5, ad = "Type-C hızlı şarj kablosu 1 m", kategori = "Kablo",
            kod = "8690000001234", markaModel = "Baseus", adet = 10,
            satis = 250_00,
        )
    }

    // The preview is redrawn only when the settings, sample index, firm name, type or one of the
    // two selections changes. Typing unparseable text into a size field changes none of these keys
    // and keeps the old image.
    val onizleme: BufferedImage? = remember(a, ornekNo, firmaAdi, tur, ieSec, stSec) {
        try {
            when (tur) {
                // `dondur` is forced to false so the preview always shows upright, even when the
                // 180° print rotation is on. The same value 2 goes to all three preview calls.
                EtiketTuru.SERVIS -> etiketOnizleme(
                    ornekler[ornekNo.coerceIn(0, 2)],
                    a.copy(dondur = false), 2,
                )
                EtiketTuru.IKINCI -> ikinciElEtiketOnizleme(
                    ieOrnekler[ornekNo.coerceIn(0, 1)],
                    a.copy(dondur = false), ieSec, 2,
                )
                EtiketTuru.STOK -> stokEtiketOnizlemeSec(
                    stOrnek, a.copy(dondur = false), stSec, 2,
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    // This saves whatever `a` holds when it is called. Callers assign the new copy first and call
    // kaydet afterwards; otherwise the older value would be saved.
    fun kaydet() {
        etiketAyariniKaydet(vt, tur, a)
    }
    // The SERVIS section colour is used for the printer, size, copy and sample chips no matter
    // which label type is selected.
    val s = Kisim.SERVIS

    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // SOL — ayar kutuları
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 1) Üç etikette ortak: yazıcı, firma adı/logo.
            BolumEtiketi("Yazıcı (üç etikette ortak)")

            // The dropdown below is still shown when no printer is found, but its menu then has no
            // entries.
            if (yaziciListesi.isEmpty()) {
                Uyari(
                    "Bu bilgisayarda yazıcı bulunamadı. Etiket yazıcısının sürücüsünü kurun.",
                    Renk.turuncu,
                )
            }
            var yaziciMenu by remember { mutableStateOf(false) }
            Box {
                CamDugme(
                    "${a.yazici.ifBlank { "Varsayılan yazıcı" }}  ▾",
                    Simge.yazdir, Modifier.fillMaxWidth(),
                ) { yaziciMenu = true }
                DropdownMenu(
                    expanded = yaziciMenu,
                    onDismissRequest = { yaziciMenu = false },
                ) {
                    // Printers flagged as label printers are drawn green and semibold so they
                    // stand out in the menu.
                    yaziciListesi.map { YaziciSecenegi(it, etiketYazicisiTahmin(listOf(it)) != null) }.forEach { y ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    y.ad,
                                    color = if (y.etiket) Renk.yesil else Renk.metin,
                                    fontWeight = if (y.etiket) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            },
                            onClick = {
                                a = a.copy(yazici = y.ad)
                                kaydet()
                                yaziciMenu = false
                            },
                        )
                    }
                }
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected section is stored as the enum's name string. A chip counts as
                // selected when that string equals `k.name`.
                Kisim.entries.forEach { k ->
                    Cip(k.ad, a.kisim == k.name, s.renk) { a = a.copy(kisim = k.name); kaydet() }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // When no firm name is set, the hint shows where to enter one instead of an empty
                // band text.
                val bantYazi = firmaAdi.ifBlank { "Ayarlar › Firma bilgileri" }
                AnahtarSatiri("Firma adı", "Üstte bant: $bantYazi", a.firma, Modifier.weight(1f)) {
                    a = a.copy(firma = !a.firma); kaydet()
                }
                AnahtarSatiri("Logo kutusu", "Firma logosu ya da baş harfler", a.logo, Modifier.weight(1f)) {
                    a = a.copy(logo = !a.logo); kaydet()
                }
            }
            Isaret(
                a.dondur,
                "Ters çıkıyorsa 180° çevir",
                null,
                false,
            ) { a = a.copy(dondur = !a.dondur); kaydet() }

            Spacer(Modifier.height(4.dp))

            // 2) Etiket türüne özel: boyut ve neyin basılacağı.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EtiketTuru.entries.forEach { t ->
                    Cip("${t.ad} etiketi", tur == t, Renk.altin) {
                        tur = t
                        a = ilkAyar(t)
                        genMetni = mmYaz(a.genMm)
                        yukMetni = mmYaz(a.yukMm)
                        ornekNo = 0
                        durum = null
                    }
                }
            }

            BolumEtiketi("${tur.ad} etiketi · ölçü (mm)")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each preset is an (en, boy) pair in millimetres. A chip is highlighted only when
                // both Doubles match exactly, so a custom size typed to the same numbers
                // highlights that preset too.
                ETIKET_BOYUTLARI.forEach { (en, boy) ->
                    Cip("${mmYaz(en)}×${mmYaz(boy)}", a.genMm == en && a.yukMm == boy, s.renk) {
                        a = a.copy(genMm = en, yukMm = boy)
                        genMetni = mmYaz(en)
                        yukMetni = mmYaz(boy)
                        kaydet()
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Alan(
                    "Özel en", genMetni,
                    { deger ->
                        genMetni = deger
                        // A comma is accepted as the decimal mark: "62,5" becomes 62.5. Empty or
                        // non-numeric text returns early and leaves `a` unchanged. The value
                        // passes through Float, so 62.1 is stored as 62.099998474121094. No range
                        // check is made, so "0" is saved as 0.0.
                        val f = deger.replace(',', '.').toFloatOrNull() ?: return@Alan
                        a = a.copy(genMm = f.toDouble()); kaydet()
                    },
                    Modifier.width(100.dp),
                )
                Alan(
                    "Özel boy", yukMetni,
                    { deger ->
                        yukMetni = deger
                        // Same parsing as the width field, applied to the height.
                        val f = deger.replace(',', '.').toFloatOrNull() ?: return@Alan
                        a = a.copy(yukMm = f.toDouble()); kaydet()
                    },
                    Modifier.width(100.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    BolumEtiketi("Kopya")
                    // The copy count can only be 1, 2 or 3, set by chip.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (1..3).forEach { n ->
                            Cip("$n", a.kopya == n, s.renk) { a = a.copy(kopya = n); kaydet() }
                        }
                    }
                }
            }

            // --- ORTAK: OTOMATİK BAS (her türde var) ---
            Isaret(
                a.oto,
                "Kaydedince otomatik etiket bas",
                when (tur) {
                    EtiketTuru.SERVIS -> "Yeni servis kaydında işaretli gelir. \"Kılıf\" teslim alındıysa 1 etiket fazla basılır (telefona + kılıfa)."
                    EtiketTuru.IKINCI -> "Yeni ikinci el cihazda işaretli gelir. Kutusu varsa 1 etiket fazla basılır (cihaza + kutuya)."
                    EtiketTuru.STOK -> "Yeni ürün eklerken işaretli gelir."
                },
                false,
            ) { a = a.copy(oto = !a.oto); kaydet() }

            // --- ORTAK: NELER YAZILSIN ---
            BolumEtiketi("${tur.ad} etiketinde yazanlar")

            when (tur) {
                // SERVİS
                EtiketTuru.SERVIS -> {
                    Text(
                        "Müşteri adı, servis numarası ve barkod her zaman basılır. Yer yetmezse önce telefon, sonra tarih, cihaz, arıza, şifre ve aksesuar düşer.",
                        color = Renk.soluk, fontSize = 12.sp,
                    )
                    val anahtarlar = listOf(
                        Triple("Telefon", "Müşterinin telefonu",
                            a.telefon to { v: Boolean -> a = a.copy(telefon = v) }),
                        Triple("Tarih", "Alındığı gün",
                            a.tarih to { v: Boolean -> a = a.copy(tarih = v) }),
                        Triple("Cihaz", "Marka / model (renk)",
                            a.cihaz to { v: Boolean -> a = a.copy(cihaz = v) }),
                        Triple("Arıza", "Müşterinin şikayeti",
                            a.ariza to { v: Boolean -> a = a.copy(ariza = v) }),
                        Triple("Aksesuar", "Kılıf · Şarj · Kutu hapları",
                            a.aksesuar to { v: Boolean -> a = a.copy(aksesuar = v) }),
                        Triple("Desen / şifre", "Rafta herkes görebilir",
                            a.sifre to { v: Boolean -> a = a.copy(sifre = v) }),
                        Triple("Ödeme", "✓ ÖDENDİ ya da KALAN tutar",
                            a.odeme to { v: Boolean -> a = a.copy(odeme = v) }),
                        Triple("Ücret ayrıntısı", "Ücret · Alınan · Kalan",
                            a.ucret to { v: Boolean -> a = a.copy(ucret = v) }),
                    )
                    // The toggles are paired two per row. Eight service options give four full
                    // rows, and an odd count ends with a Spacer so the last toggle stays half
                    // width.
                    anahtarlar.chunked(2).forEach { ikili ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Inside this lambda, `durum` is the (flag, setter) pair and hides the
                            // status-message state of the same name.
                            ikili.forEach { (isim, aciklama, durum) ->
                                AnahtarSatiri(isim, aciklama, durum.first, Modifier.weight(1f)) {
                                    durum.second(!durum.first); kaydet()
                                }
                            }
                            // Tek kalan satırın yarım genişlikte kalması için boşluk
                            if (ikili.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    // The password warning appears only while the password toggle is on.
                    if (a.sifre) Uyari(
                        "Şifre etikette görünür; cihaz teslim edilince etiketi çıkarın.",
                        Renk.turuncu,
                    )

                    BolumEtiketi("Aksesuar seçenekleri")
                    Alan(
                        "Servis formunda tıklanan kutular (virgülle ayırın)",
                        aksSecenek,
                        { deger ->
                            aksSecenek = deger
                            // Storage is written on every keystroke, not only when editing
                            // finishes.
                            servisAksesuarSecenekleriYaz(vt, deger)
                        },
                        Modifier.fillMaxWidth(),
                    )
                }

                // İKİNCİ EL
                EtiketTuru.IKINCI -> {
                    Text(
                        "Model, \"2. EL\" / \"SIFIR\" yazısı ve barkod her zaman basılır.",
                        color = Renk.soluk, fontSize = 12.sp,
                    )
                    val anahtarlar = listOf(
                        Triple("Hafıza", "128 GB", ieSec.hafiza) to
                            { ieSec = ieSec.copy(hafiza = !ieSec.hafiza); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("Pil sağlığı", "Pil %87", ieSec.pil) to
                            { ieSec = ieSec.copy(pil = !ieSec.pil); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("Renk", "Mavi", ieSec.renk) to
                            { ieSec = ieSec.copy(renk = !ieSec.renk); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("Kutu · Fatura", "Tikli kare: var, boş kare: yok", ieSec.kutuFatura) to
                            { ieSec = ieSec.copy(kutuFatura = !ieSec.kutuFatura); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("Fiyat", "Siyah kutuda satış fiyatı", ieSec.fiyat) to
                            { ieSec = ieSec.copy(fiyat = !ieSec.fiyat); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("Garanti", "Garantili · bitiş tarihi / Garantisiz", ieSec.garanti) to
                            { ieSec = ieSec.copy(garanti = !ieSec.garanti); IkinciElEtiketSecim.yaz(vt, ieSec) },
                        Triple("IMEI / seri", "Etikette görünür", ieSec.seri) to
                            { ieSec = ieSec.copy(seri = !ieSec.seri); IkinciElEtiketSecim.yaz(vt, ieSec) },
                    )
                    anahtarlar.chunked(2).forEach { ikili ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ikili.forEach { (detay, tikla) ->
                                val (isim, aciklama, durum) = detay
                                AnahtarSatiri(isim, aciklama, durum, Modifier.weight(1f)) { tikla() }
                            }
                            if (ikili.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // STOK
                EtiketTuru.STOK -> {
                    Text(
                        "Ürün adı ve barkod her zaman basılır. Üstte bantta kategori yazar.",
                        color = Renk.soluk, fontSize = 12.sp,
                    )
                    // The stock type has only two switches. Each one writes the whole `stSec`
                    // through StokEtiketSecim.yaz.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AnahtarSatiri("Fiyat", "Siyah kutuda satış fiyatı",
                            stSec.fiyat, Modifier.weight(1f)) {
                            stSec = stSec.copy(fiyat = !stSec.fiyat); StokEtiketSecim.yaz(vt, stSec)
                        }
                        AnahtarSatiri("Marka / model", "Çerçeveli kutucukta",
                            stSec.marka, Modifier.weight(1f)) {
                            stSec = stSec.copy(marka = !stSec.marka); StokEtiketSecim.yaz(vt, stSec)
                        }
                    }
                }
            }
        }
        // SAĞ — önizleme + deneme
        Column(modifier = Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The header shows the current size from `a`, so parsed custom values appear here
            // immediately.
            BolumEtiketi("Önizleme · ${tur.ad} · ${mmYaz(a.genMm)}×${mmYaz(a.yukMm)} mm")
            EtiketOnizleme(onizleme, a, 260.dp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val adet = when (tur) {
                    EtiketTuru.SERVIS -> 3
                    EtiketTuru.IKINCI -> 2
                    EtiketTuru.STOK -> 1
                }
                repeat(adet) { i ->
                    Cip("Örnek ${i + 1}", ornekNo == i, s.renk) { ornekNo = i }
                }
            }
            Text(
                "Önizleme yazıcının çözünürlüğünde, siyah-beyaz çizilir; kâğıtta da böyle çıkar.",
                color = Renk.soluk, fontSize = 12.sp,
            )

            // Test etiketi seçili türde basılır.
            CamDugme(
                "Deneme etiketi yazdır", Simge.yazdir, Modifier.fillMaxWidth(),
            ) {
                // Printing runs on the IO dispatcher so the UI is not blocked. After withContext
                // returns, `durum` and `hata` are set back in the remembered scope. Unlike the
                // preview, the print uses `a` as it is, with the rotation setting applied.
                kapsam.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            when (tur) {
                                EtiketTuru.SERVIS -> etiketYazdir(ornekler[ornekNo.coerceIn(0, 2)], a)
                                EtiketTuru.IKINCI -> ikinciElEtiketYazdir(ieOrnekler[ornekNo.coerceIn(0, 1)], a, ieSec)
                                EtiketTuru.STOK -> stokEtiketYazdirSec(stOrnek, a, stSec)
                            }
                        }
                        durum = "Gönderildi."
                        hata = false
                    } catch (e: Exception) {
                        // If the exception carries no message, the text reads "Yazdırılamadı:
                        // null".
                        durum = "Yazdırılamadı: ${e.message}"
                        hata = true
                    }
                }
            }
            // The status stays on screen until the type is changed or another test print replaces
            // it.
            durum?.let { Uyari(it, if (hata) Renk.kirmizi else Renk.yesil) }
        }
    }
}
