/*
 * Reads and writes product rows, their quantity-movement log and the product group list through
 * Vt. Every write checks an Oturum permission and ends by bumping surum. All reads go through
 * satir, which turns a USD-priced product's stored dollar amounts into TL using the shop's dollar
 * rate, read once per query. Quantity changes pass through adetYaz, which checks availability,
 * clamps at zero and logs a stok_hareket row. giris and sat wrap it in a transaction with optional
 * kasa entries and a hesap journal line, and eskidenAktar runs a one-time import guarded by an
 * ayar key.
 */
package dorlelin.stok

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.ekran.Doviz
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.kasa.KasaDeposu
import dorlelin.kasa.KasaKaydi
import dorlelin.sade
import dorlelin.simdiIso
import dorlelin.tlBirim
import dorlelin.veri.Stok
import dorlelin.veri.StokHareket
import dorlelin.veri.Vt
import java.security.SecureRandom
import java.sql.ResultSet
import java.sql.SQLException
import java.time.LocalDate

/**
 * Stok kayıtları, stok hareketleri ve stok grupları.
 *
 * Dolar fiyatlı ürünlerin TL alış/satış değerleri okunurken dükkânın dolar
 * kurundan hesaplanır. Her yazma işleminden sonra [surum] artırılır.
 */
class StokDeposu(
    private val vt: Vt,
    private val hesap: HesapDeposu,
    private val kasa: KasaDeposu,
) {
    /**
     * Stokta bir şey yazılınca artan sayaç; bunu izleyen ekranlar yeniden yükler.
     */
    var surum by mutableStateOf(0)
        /**
         * Outside code can only move the counter forward through degisti.
         */
        private set

    fun degisti() {
        surum++
    }

    /**
     * A null doviz counts as TL. tl is true unless the product is USD and a rate is known, so the
     * kur!! calls run only when kur is non-null. With doviz "USD" and kur null, the stored TL alis
     * and satis columns are returned unchanged.
     */
    private fun satir(r: ResultSet, kur: Double?): Stok {
        val doviz = r.getString("doviz") ?: "TL"
        val ad = r.getLong("alis_doviz")
        val sd = r.getLong("satis_doviz")
        val tl = doviz != "USD" || kur == null
        return Stok(
            id = r.getLong("id"), ad = r.getString("ad"),
            kategori = r.getString("kategori"), kod = r.getString("kod"),
            markaModel = r.getString("marka_model"), imei = r.getString("imei"),
            adet = r.getInt("adet"),
            alis = if (tl) r.getLong("alis") else tlKarsilik(ad, kur!!),
            satis = if (tl) r.getLong("satis") else tlKarsilik(sd, kur!!),
            kritik = r.getInt("kritik"), not = r.getString("not_"),
            tarih = r.getString("tarih"), doviz = doviz, alisDoviz = ad, satisDoviz = sd,
        )
    }

    fun tumu(): List<Stok> {
        // The rate is fetched once, so every row in the returned list is converted with the same
        // value.
        val kur = Doviz.dukkanUsd()
        return vt.sorgu("SELECT * FROM stok ORDER BY ad COLLATE NOCASE") { satir(it, kur) }
    }

    fun bul(id: Long): Stok? {
        val kur = Doviz.dukkanUsd()
        return vt.sorgu("SELECT * FROM stok WHERE id = ?", id) { satir(it, kur) }.firstOrNull()
    }

    fun kodBul(kod: String): Stok? {
        // A blank or whitespace-only code returns null without a query, so products without a
        // barcode never match each other; the duplicate check in kaydet depends on this.
        val t = kod.trim().ifEmpty { null } ?: return null
        val kur = Doviz.dukkanUsd()
        return vt.sorgu("SELECT * FROM stok WHERE kod = ? COLLATE NOCASE", t) { satir(it, kur) }.firstOrNull()
    }

    fun liste(arama: String, kategori: String?, dusuk: Boolean): List<Stok> {
        // Filtering is done in memory over every product. The query and the text fields are
        // normalised with sade, except imei, which is matched raw; kategori must match exactly.
        val q = arama.trim().sade()
        return tumu().filter { s ->
            (kategori == null || s.kategori == kategori) &&
                (!dusuk || s.dusuk) &&
                (q.isEmpty() ||
                    s.ad.sade().contains(q) || s.kod.sade().contains(q) || s.markaModel.sade().contains(q) ||
                    s.imei.contains(q) || s.kategori.sade().contains(q))
        }
    }

    /**
     * Kayıtlı grup listesi (kayıt yoksa varsayılan gruplar) ile ürünlerde
     * kullanılan kategoriler, tekrarsız.
     */
    fun gruplar(): List<String> =
        (vt.ayar("stok_gruplari")?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("Telefon", "Aksesuar", "Yedek Parça", "Diğer"))
            .plus(kategoriler())
            .distinctBy { it.sade() }

    /**
     * gruplar() already includes categories used by products, so writing its result also persists
     * them into the saved list.
     */
    private fun gruplariYaz(l: List<String>) {
        vt.ayarYaz("stok_gruplari", l.distinctBy { it.sade() }.joinToString("\n"))
    }

    fun grupEkle(ad: String) {
        // A blank name is ignored, and a name equal under sade to an existing group is dropped by
        // gruplariYaz.
        if (ad.isBlank()) return
        gruplariYaz(gruplar() + ad.trim())
        degisti()
    }

    /** Grubu yeniden adlandırır; mevcut ürünlerin alanı aynı işlemde güncellenir.
     *  [yeni] boşsa grup silinir. */
    fun grupDegistir(eski: String, yeni: String?) {
        Oturum.iste(Izin.SATIS)
        // Renaming products and rewriting the list share one transaction. gruplar() runs after the
        // UPDATE, so eski no longer comes back from kategoriler().
        vt.islem {
            // A null or blank yeni sets the products' category to an empty string, which leaves
            // them uncategorised.
            vt.calistir("UPDATE stok SET kategori = ? WHERE kategori = ?", yeni?.trim().orEmpty(), eski)
            // eski is matched exactly, not through sade. For example, eski "Kılıf" with yeni
            // "Aksesuar" replaces the entry, and the dedupe in gruplariYaz merges it with an
            // existing "Aksesuar".
            val l = gruplar().mapNotNull { g -> if (g == eski) yeni?.trim()?.ifEmpty { null } else g }
            gruplariYaz(l)
        }
        hesap.gunluk(
            if (yeni.isNullOrBlank()) "Stok grubu silindi" else "Stok grubu değiştirildi",
            if (yeni.isNullOrBlank()) eski else "$eski → $yeni",
        )
        degisti()
    }

    /**
     * Returns distinct non-empty categories, sorted without regard to case.
     */
    fun kategoriler(): List<String> =
        vt.sorgu("SELECT kategori FROM stok WHERE kategori <> '' GROUP BY kategori ORDER BY kategori COLLATE NOCASE") { it.getString(1) }

    /**
     * Values come through satir, so dollar products are valued at the current rate. dusukSayisi
     * leaves out items at zero or below, which are counted only in tukendi.
     */
    fun ozet(): StokOzeti {
        val l = tumu()
        return StokOzeti(
            cesit = l.size,
            toplamAdet = l.sumOf { it.adet },
            maliyet = l.sumOf { it.maliyet },
            satisDegeri = l.sumOf { it.satisDegeri },
            dusuk = l.count { it.dusuk && it.adet > 0 },
            tukenen = l.count { it.adet <= 0 },
        )
    }

    /** Ürünün son 300 stok hareketi, yeniden eskiye. */
    fun hareketler(stokId: Long): List<StokHareket> =
        vt.sorgu("SELECT * FROM stok_hareket WHERE stok_id = ? ORDER BY id DESC LIMIT 300", stokId) { r ->
            StokHareket(r.getLong("id"), r.getLong("stok_id"), r.getString("zaman"),
                r.getInt("degisim"), r.getString("sebep"), r.getLong("birim"), r.getString("kullanici"))
        }

    /** Stokta kullanılmayan, 2 ile başlayan 13 haneli EAN-13 barkod üretir. */
    fun yeniBarkod(): String {
        val r = SecureRandom()
        // Each candidate is checked against stored codes through kodBul. After 200 collisions an
        // IllegalStateException is thrown.
        repeat(200) {
            // The 11 random digits after the leading 2 give a 12-digit body, and ean13Kontrol adds
            // the 13th digit.
            val govde = "2" + (1..11).map { r.nextInt(10) }.joinToString("")
            val kod = govde + ean13Kontrol(govde)
            if (kodBul(kod) == null) return kod
        }
        error("Barkod üretilemedi")
    }

    /** Etiket için barkodu olan ürün: barkodu yoksa yeni bir EAN-13 verilip kaydedilir. */
    fun urunKodlu(s: Stok): Stok {
        if (s.kod.isNotBlank()) return s
        val kod = yeniBarkod()
        vt.calistir("UPDATE stok SET kod = ? WHERE id = ?", kod, s.id)
        degisti()
        return s.copy(kod = kod)
    }

    /**
     * Ürünü ekler ya da günceller. [Stok.dolar] açıksa döviz fiyatları da yazılır.
     * Aynı barkoda sahip başka bir ürün varsa kaydedilmez.
     */
    fun kaydet(s: Stok): Long {
        Oturum.iste(Izin.SATIS)
        require(s.ad.isNotBlank()) { "Ürün adı boş olamaz" }
        // This lookup excludes the product itself, so re-saving a product with its own barcode
        // passes; an empty code skips the check.
        kodBul(s.kod)?.takeIf { it.id != s.id }?.let { mevcut ->
            error("Bu barkod zaten '${mevcut.ad}' ürününde var")
        }
        val alisGorur = Oturum.izin(Izin.ALIS) // alış izni olmayan alış fiyatını değiştiremez
        val id = vt.islem {
            if (s.id == 0L) {
                // Negative adet and kritik are stored as 0. Without ALIS permission both alis and
                // alis_doviz are stored as 0, and the dollar columns are 0 for TL products.
                val id = vt.ekle(
                    "INSERT INTO stok(ad, kategori, kod, marka_model, imei, adet, alis, satis, kritik, not_, tarih, doviz, alis_doviz, satis_doviz) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    s.ad.trim(), s.kategori.trim(), s.kod.trim(), s.markaModel.trim(), s.imei.trim(),
                    s.adet.coerceAtLeast(0), if (alisGorur) s.alis else 0L, s.satis, s.kritik.coerceAtLeast(0),
                    s.not.trim(), LocalDate.now().toString(),
                    if (s.dolar) "USD" else "TL", if (alisGorur && s.dolar) s.alisDoviz else 0L,
                    if (s.dolar) s.satisDoviz else 0L,
                )
                vt.ayarYaz("stok_son_doviz", if (s.dolar) "USD" else "TL")
                // The new row already holds the quantity, so only the movement is logged here, and
                // only for a positive initial count.
                if (s.adet > 0) hareketYaz(id, s.adet, "İlk giriş", if (alisGorur) s.alis else 0L)
                hesap.gunluk("Ürün eklendi", "${s.ad.trim()} · ${s.adet} adet")
                id
            } else {
                // eski comes from satir, so for a USD product with a known rate, eski.alis is the
                // converted TL value. Without ALIS permission, that value is what gets written
                // back to alis.
                val eski = bul(s.id) ?: error("Ürün bulunamadı")
                // adet is left out here on purpose; the quantity changes only through adetYaz
                // below, so it gets a movement row.
                vt.calistir(
                    "UPDATE stok SET ad=?, kategori=?, kod=?, marka_model=?, imei=?, alis=?, satis=?, kritik=?, not_=?, doviz=?, alis_doviz=?, satis_doviz=? " +
                        "WHERE id=?",
                    s.ad.trim(), s.kategori.trim(), s.kod.trim(), s.markaModel.trim(), s.imei.trim(),
                    if (alisGorur) s.alis else eski.alis, s.satis, s.kritik.coerceAtLeast(0), s.not.trim(),
                    if (s.dolar) "USD" else "TL",
                    // Dolar işareti kaldırılınca eski dolar karşılıkları kalmasın
                    if (!s.dolar) 0L else if (alisGorur) s.alisDoviz else eski.alisDoviz,
                    if (s.dolar) s.satisDoviz else 0L,
                    s.id,
                )
                if (s.adet != eski.adet) { // elle düzeltme de hareket olarak yazılır
                    // For example, old 5 and new 3 give a change of -2. Old 5 and new -1 give -6,
                    // which adetYaz rejects because only 5 are in stock.
                    adetYaz(s.id, s.adet - eski.adet, "Elle düzeltme", 0L)
                }
                hesap.gunluk("Ürün güncellendi", s.ad.trim())
                s.id
            }
        }
        degisti()
        return id
    }

    fun sil(s: Stok) {
        Oturum.iste(Izin.SILME)
        // Only the stok row is deleted here. The journal text uses the passed object, not the
        // stored row.
        vt.calistir("DELETE FROM stok WHERE id = ?", s.id)
        hesap.gunluk("Ürün silindi", "${s.ad} · ${s.adet} adet")
        degisti()
    }

    private fun hareketYaz(id: Long, degisim: Int, sebep: String, birim: Long) {
        // With no logged-in user, the movement is recorded with an empty user name.
        val kim = Oturum.kullanici?.ad ?: ""
        vt.calistir(
            "INSERT INTO stok_hareket(stok_id, zaman, degisim, sebep, birim, kullanici) VALUES (?,?,?,?,?,?)",
            id, simdiIso(), degisim, sebep, birim, kim,
        )
    }

    /**
     * Adedi [degisim] kadar değiştirir (negatif = düşer) ve hareketi yazar.
     * Stoktakinden fazlası düşülemez; güncelleme SQL tarafında da sıfırın altına inmez.
     * @return yeni adet.
     */
    fun adetYaz(id: Long, degisim: Int, sebep: String, birim: Long): Int = vt.islem {
        val mevcut = vt.tekLong("SELECT adet FROM stok WHERE id = ?", id)?.toInt()
            ?: error("Ürün bulunamadı")
        // For example, mevcut 3 and degisim -5 fails with "Stokta yalnız 3 adet var". An increase
        // is never refused.
        require(!(degisim < 0 && mevcut < -degisim)) { "Stokta yalnız $mevcut adet var" }
        // MAX keeps the column at 0 or above even if the row changed after the read.
        vt.calistir("UPDATE stok SET adet = MAX(adet + ?, 0) WHERE id = ?", degisim, id)
        hareketYaz(id, degisim, sebep, birim)
        // After the check above, this sum equals the stored value, since it cannot be negative.
        mevcut + degisim
    }.also { degisti() }

    fun giris(s: Stok, adet: Int, alis: Long?, kasayaGider: Boolean, odeme: String) {
        Oturum.iste(Izin.SATIS)
        require(adet > 0) { "Adet girin" }
        val kur = Doviz.dukkanUsd()
        // Dolar ürünün alış fiyatı kur olmadan TL'ye çevrilemez
        require(!s.dolar || alis == null || kur != null) {
            "Dolar kuru alınamadı. İnternet bağlantısını kontrol edip tekrar deneyin."
        }
        // For a dollar product, alis is taken as a dollar amount and converted to TL. Otherwise it
        // is already TL.
        val alisTl = alis?.let { if (s.dolar) tlKarsilik(it, kur!!) else it }
        vt.islem {
            // The movement's unit price is the new TL price if one was given, otherwise the
            // product's current TL alis.
            val yeni = adetYaz(s.id, adet, "Mal girişi", alisTl ?: s.alis)
            // Without ALIS permission the quantity is still added, but the price columns stay as
            // they are. For dollar products both columns are written, and satir keeps deriving TL
            // from alis_doviz whenever a rate is available.
            if (alis != null && Oturum.izin(Izin.ALIS)) { // alış fiyatını da güncelle
                if (s.dolar) {
                    vt.calistir(
                        "UPDATE stok SET alis = ?, alis_doviz = ? WHERE id = ?",
                        alisTl, alis, s.id,
                    )
                } else vt.calistir("UPDATE stok SET alis = ? WHERE id = ?", alis, s.id)
            }
            // Kasaya TL tutar yazılır; dolar alış o anki kurdan çevrilmiştir
            val tutar = (alisTl ?: s.alis) * adet
            // A zero-cost receipt writes no cash record.
            if (kasayaGider && tutar > 0) {
                kasa.yaz(KasaKaydi(tarih = LocalDate.now().toString(), gelir = false, tutar = tutar,
                    aciklama = "Mal alımı: ${s.ad} ×$adet", odeme = odeme, kaynak = "Stok", kaynakId = s.id))
            }
            hesap.gunluk("Stok girişi", "${s.ad} · +$adet → $yeni adet")
        }
        degisti()
    }

    /**
     * Adedi düşer; istenirse satış tutarını kasaya gelir olarak yazar.
     */
    fun sat(s: Stok, adet: Int, birimFiyat: Long, odeme: String, kasaya: Boolean) {
        Oturum.iste(Izin.SATIS)
        require(adet > 0) { "Adet girin" }
        vt.islem {
            // Overselling makes adetYaz throw, so no cash entry or journal line is written for
            // that sale.
            val yeni = adetYaz(s.id, -adet, "Satış", birimFiyat)
            // A sale at price 0 still lowers the quantity but writes no cash record.
            if (kasaya && birimFiyat * adet > 0) {
                kasa.yaz(KasaKaydi(tarih = LocalDate.now().toString(), gelir = true, tutar = birimFiyat * adet,
                    aciklama = "Satış: ${s.ad}" + if (adet > 1) " ×$adet" else "", odeme = odeme,
                    kaynak = "Stok", kaynakId = s.id))
            }
            hesap.gunluk("Ürün satıldı", "${s.ad} · $adet adet · ${tlBirim(birimFiyat * adet)} → kalan $yeni")
        }
        degisti()
    }

    // ── Geçiş ──
    /**
     * 1.x sürümünün stok tablosunu bir kez aktarır. Stok zaten doluysa aktarım
     * atlanır; eski veride stok tablosu yoksa yalnızca aktarım işaretlenir.
     * @return aktarılan ürün sayısı, aktarım yapılmadıysa null.
     */
    fun eskidenAktar(eski: EskiVeri): Int? {
        // Any existing value under aktarim_stok, including "atlandi", means the import has already
        // been decided.
        if (vt.ayar("aktarim_stok") != null) return null
        if ((vt.tekLong("SELECT count(*) FROM stok") ?: 0L) > 0L) {
            // A stock table that already has rows is never overwritten. Marking it as skipped
            // stops this check from running again.
            vt.ayarYaz("aktarim_stok", "atlandi"); return null
        }
        var n = 0
        eski.oku { c ->
            // Eski tabloda olmayan sütunlar boş/sıfır okunur
            fun ResultSet.m(ad: String): String = try {
                getString(ad) ?: ""
            } catch (e: Exception) {
                ""
            }

            fun ResultSet.l(ad: String): Long = try {
                getLong(ad)
            } catch (e: Exception) {
                0L
            }

            // All inserted rows and the done-marker go into one transaction. Any SQLException
            // other than a missing table escapes before the marker is written.
            vt.islem {
                try {
                    c.createStatement().use { st ->
                        st.executeQuery("SELECT * FROM stok ORDER BY id").use { r ->
                            while (r.next()) {
                                // Original ids are kept. A blank name becomes "Ürün", a negative
                                // quantity is stored as 0, and a blank date becomes today.
                                vt.calistir(
                                    "INSERT INTO stok(id, ad, kategori, kod, marka_model, imei, adet, alis, satis, kritik, not_, tarih) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                                    r.getLong("id"), r.m("ad").ifBlank { "Ürün" }, r.m("kategori"), r.m("kod"),
                                    r.m("marka_model"), r.m("imei"), r.l("adet").coerceAtLeast(0L), r.l("alis"),
                                    r.l("satis"), r.l("kritik"), r.m("not_"),
                                    r.m("tarih").ifBlank { LocalDate.now().toString() },
                                )
                                // A movement row is logged only for products that had a positive
                                // quantity.
                                if (r.l("adet") > 0L) {
                                    vt.calistir(
                                        "INSERT INTO stok_hareket(stok_id, zaman, degisim, sebep, birim, kullanici) VALUES (?,?,?,?,?,?)",
                                        r.getLong("id"), simdiIso(), r.l("adet"), "1.x'ten aktarıldı", r.l("alis"), "",
                                    )
                                }
                                // Every row is counted, including those with zero quantity.
                                n++
                            }
                        }
                    }
                } catch (e: SQLException) {
                    // Eski veride stok tablosu yoksa aktarılacak bir şey yok
                    if (e.message?.contains("no such table") != true) throw e
                }
                vt.ayarYaz("aktarim_stok", simdiIso())
            }
        }
        hesap.gunluk("1.x stok verisi aktarıldı", "$n ürün")
        degisti()
        // Returns 0 when the old data had no stok table, because the import is still marked as
        // done.
        return n
    }
}

/** Dolar tutarının verilen kurla TL karşılığı (aynı kesir biriminde), en yakına yuvarlanır. */
fun tlKarsilik(dolar: Long, kur: Double): Long = Math.round(dolar * kur)

/** 12 haneli gövdenin EAN-13 kontrol hanesi: tek sıradakiler 1, çift sıradakiler 3 ile çarpılır. */
fun ean13Kontrol(govde: String): Int {
    val t = govde.withIndex().sumOf { (i, c) -> (c - '0') * if (i % 2 == 0) 1 else 3 }
    return (10 - t % 10) % 10
}
