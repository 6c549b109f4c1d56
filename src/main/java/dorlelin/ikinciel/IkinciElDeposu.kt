/*
 * Keeps the second-hand device table and ties it to the cash ledger and the activity log. Reads
 * turn rows into IkinciEl through satir, and listing, search and the monthly summary filter that
 * full list in memory. Each write checks the session permission first, then changes the table;
 * purchases and sales may also write a linked cash record, and every write adds an activity log
 * entry. After any successful write, surum is bumped so Compose readers refresh. eskidenAktar runs
 * a one-time import from an old backup, guarded by a settings flag.
 */
package dorlelin.ikinciel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.simdiIso
import dorlelin.sade
import dorlelin.tlBirim
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.kasa.KasaDeposu
import dorlelin.kasa.KasaKaydi
import dorlelin.veri.IkinciEl
import dorlelin.veri.Vt

/**
 * İkinci el cihaz deposu (`ikinci_el` tablosu).
 *
 * Kurallar:
 * - Kodu boş bırakılan cihaz için OTOMATİK bir kod üretilir (ör. E202607001).
 * - Alışta kasa ÇIKIŞI, satışta kasa GİRİŞİ yazılır (yalnızca ödeme türü verilmişse ve tutar 0'dan
 *   büyükse; aksi hâlde kasaya dokunulmaz).
 */
class IkinciElDeposu(
    private val vt: Vt,
    private val hesap: HesapDeposu,
    private val kasa: KasaDeposu,
) {
    /**
     * Compose state that is used only as a change counter: any composable that reads it recomposes
     * after a write, because degisti increments it once per successful write.
     */
    var surum by mutableStateOf(0)
        private set
    private fun degisti() { surum++ }

    /**
     * Maps the current row into IkinciEl. The integer columns fatura, garanti, kutu and sifir
     * count as true only when they equal 1, so any other value reads as false.
     */
    private fun satir(r: java.sql.ResultSet) = IkinciEl(
        id = r.getLong("id"), kod = r.getString("kod"),
        durum = r.getString("durum"), satici = r.getString("satici"),
        telefon = r.getString("telefon"), kimlik = r.getString("kimlik"),
        tur = r.getString("tur"), marka = r.getString("marka"),
        model = r.getString("model"), seri = r.getString("seri"),
        renk = r.getString("renk"), hafiza = r.getString("hafiza"),
        pil = r.getInt("pil"), fatura = r.getInt("fatura") == 1,
        garanti = r.getInt("garanti") == 1, kutu = r.getInt("kutu") == 1,
        garantiBitis = r.getString("garanti_bitis"),
        alis = r.getLong("alis"), tarih = r.getString("tarih"),
        satisFiyat = r.getLong("satis_fiyat"),
        satisTarih = r.getString("satis_tarih"),
        alici = r.getString("alici"), aliciTel = r.getString("alici_tel"),
        not = r.getString("not_"), sifir = r.getInt("sifir") == 1,
    )

    /**
     * Newest first, because rows are ordered by id descending; liste and ozet both filter this
     * full list in memory.
     */
    fun tumu(): List<IkinciEl> =
        vt.sorgu("SELECT * FROM ikinci_el ORDER BY id DESC") { satir(it) }

    fun bul(id: Long): IkinciEl? =
        vt.sorgu("SELECT * FROM ikinci_el WHERE id = ?", id) { satir(it) }.firstOrNull()

    /**
     * A blank or whitespace-only code returns null without running a query; matching ignores case,
     * so "e…" finds "E…".
     */
    fun kodBul(kod: String): IkinciEl? {
        val k = kod.trim()
        if (k.isEmpty()) return null
        return vt.sorgu("SELECT * FROM ikinci_el WHERE kod = ? COLLATE NOCASE", k) {
            satir(it)
        }.firstOrNull()
    }

    /** Aynı seri numarasını taşıyan BAŞKA bir kayıt (varsa). `haric` = aramadan çıkarılacak kaydın id'si. */
    fun seriBul(seri: String, haric: Long): IkinciEl? {
        // Serials shorter than 5 characters after trimming are never reported as duplicates.
        val s = seri.trim()
        if (s.length < 5) return null
        return vt.sorgu(
            "SELECT * FROM ikinci_el WHERE seri = ? AND id <> ?", s, haric,
        ) { satir(it) }.firstOrNull()
    }

    /** duruma göre: true=satılmış, false=stokta, null=hepsi.  tur: null=hepsi. */
    fun liste(arama: String, satildi: Boolean?, tur: String?): List<IkinciEl> {
        // The query is normalised once with sade, and every field except seri is normalised the
        // same way before the substring test; seri is compared as stored.
        val q = sade(arama.trim())
        return tumu().filter { e ->
            if (satildi != null && e.satildi != satildi) return@filter false
            if (tur != null && e.tur != tur) return@filter false
            if (q.isNotEmpty()) {
                val bulundu = q in sade(e.cihaz) || q in sade(e.kod) || q in e.seri ||
                    q in sade(e.satici) || q in sade(e.alici) || q in sade(e.renk) || q in sade(e.hafiza)
                if (!bulundu) return@filter false
            }
            true
        }
    }

    /** Eski kayıtlardan öneri listesi: sütunun en sık kullanılan değerleri. */
    fun secenekler(sutun: String): List<String> {
        // Only these five names reach the SQL text, because the column name is interpolated rather
        // than bound; any other value throws IllegalArgumentException.
        require(sutun in setOf("tur", "marka", "model", "renk", "hafiza"))
        return vt.sorgu(
            "SELECT $sutun FROM ikinci_el WHERE $sutun <> '' GROUP BY $sutun " +
                "ORDER BY count(*) DESC LIMIT 100",
        ) { it.getString(1) }
    }

    fun ozet(): IkinciElOzeti {
        // LocalDate.toString gives ISO text, so take(7) leaves the "YYYY-MM" prefix that
        // satisTarih is matched against.
        val ay = java.time.LocalDate.now().toString().take(7)
        val l = tumu()
        val stok = l.filter { !it.satildi }
        // Profit is sale price minus purchase price per device, so a device bought for 100 and
        // sold for 160 adds 60.
        val aySatis = l.filter { it.satildi && it.satisTarih.startsWith(ay) }
        return IkinciElOzeti(
            stoktaAdet = stok.size,
            stokMaliyet = stok.sumOf { it.alis },
            ayAdet = aySatis.size,
            ayCiro = aySatis.sumOf { it.satisFiyat },
            ayKar = aySatis.sumOf { it.satisFiyat - it.alis },
        )
    }

    /** Yeni kod üretir: E + yıl + ay + o ayki sıra (001, 002, …). */
    private fun yeniKod(tarihIso: String): String {
        // For a date "YYYY-MM-DD", the prefix becomes "E" plus "YYYYMM".
        val onek = "E" + tarihIso.take(7).replace("-", "")
        // Takes the highest numeric suffix under this prefix. A suffix that does not parse counts
        // as 0, and no match gives 0, so the first code of a month ends in 001. If the highest
        // suffix is 7, the next code ends in 008. Past 999 the number simply grows to four digits.
        val son = vt.sorgu(
            "SELECT kod FROM ikinci_el WHERE kod LIKE ?", "$onek%",
        ) { it.getString(1).removePrefix(onek).toIntOrNull() ?: 0 }.maxOrNull() ?: 0
        return onek + (son + 1).toString().padStart(3, '0')
    }

    /**
     * Kaydeder. `kasayaOdeme` null DEĞİLSE ve alış > 0 ise kasaya ÇIKIŞ yazar (satıcıya ödeme).
     * Düzenlemede (id != 0) kasaya DOKUNULMAZ.
     */
    fun kaydet(e: IkinciEl, kasayaOdeme: String?): Long {
        Oturum.iste(Izin.SATIS)
        // Throws IllegalStateException when both marka and model are blank.
        check(e.marka.isNotBlank() || e.model.isNotBlank()) { "Marka ya da model yazın" }
        // Alış fiyatını yalnızca ALIS izni olan değiştirebilir; diğerlerinde mevcut değer korunur.
        val alisGorur = Oturum.izin(Izin.ALIS)
        return vt.islem {
            if (e.id == 0L) {
                // An explicit code is kept as given; only a blank one triggers yeniKod, which
                // reads the table inside the same block.
                val kod = e.kod.ifBlank { yeniKod(e.tarih) }
                // New rows always start as STOK, and the sale columns are not set, whatever values
                // e carries.
                val id = vt.ekle(
                    """INSERT INTO ikinci_el(kod, durum, satici, telefon, kimlik, tur, marka, model, seri, renk, hafiza, pil, fatura, garanti, kutu, garanti_bitis,
                    alis, tarih, not_, sifir) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                    kod, "STOK", e.satici.trim(), e.telefon.trim(), e.kimlik.trim(), e.tur,
                    e.marka.trim(), e.model.trim(), e.seri.trim(), e.renk.trim(), e.hafiza.trim(),
                    e.pil, e.fatura, e.garanti, e.kutu, e.garantiBitis, e.alis, e.tarih,
                    e.not.trim(), e.sifir,
                )
                // The cash outflow is written in the same block as the insert and is linked to the
                // new row id; with no payment type, or a zero price, the ledger is left alone.
                if (kasayaOdeme != null && e.alis > 0) {
                    val prefix = if (e.sifir) "Sıfır cihaz alım: " else "İkinci el alım: "
                    kasa.yaz(KasaKaydi(
                        tarih = e.tarih, gelir = false, tutar = e.alis,
                        aciklama = prefix + e.cihaz +
                            (if (e.satici.isNotBlank()) " · ${e.satici.trim()}" else "") +
                            " ($kod)",
                        odeme = kasayaOdeme, kaynak = "İkinci el",
                        kaynakId = id,
                    ))
                }
                hesap.gunluk(
                    if (e.sifir) "Sıfır cihaz alındı" else "İkinci el cihaz alındı",
                    "$kod · ${e.cihaz} · ${e.satici}",
                )
                id
            } else {
                // Editing an id that no longer exists throws, so no update or log entry happens.
                val eski = bul(e.id) ?: error("Kayıt bulunamadı")
                // kod, durum and the sale fields are not in the SET list, so editing never changes
                // a device's code or its sold state.
                vt.calistir(
                    """UPDATE ikinci_el SET satici=?, telefon=?, kimlik=?, tur=?, marka=?, model=?, seri=?, renk=?, hafiza=?, pil=?, fatura=?, garanti=?, kutu=?,
                    garanti_bitis=?, alis=?, tarih=?, not_=?, sifir=? WHERE id=?""".trimIndent(),
                    e.satici.trim(), e.telefon.trim(), e.kimlik.trim(), e.tur, e.marka.trim(),
                    e.model.trim(), e.seri.trim(), e.renk.trim(), e.hafiza.trim(), e.pil, e.fatura,
                    e.garanti, e.kutu, e.garantiBitis,
                    // ALIS izni yoksa mevcut alış tutarı korunur
                    if (alisGorur) e.alis else eski.alis,
                    e.tarih, e.not.trim(), e.sifir, e.id,
                )
                // Logs the code from e, not the stored one, since the code column is not updated.
                hesap.gunluk("İkinci el kaydı güncellendi", "${e.kod} · ${e.cihaz}")
                e.id
            }
        }.also { degisti() }
    }

    /** Satar; `kasayaOdeme` doluysa ve fiyat > 0 ise kasaya GİRİŞ yazar. */
    fun sat(e: IkinciEl, fiyat: Long, tarih: String, alici: String, aliciTel: String, kasayaOdeme: String?) {
        Oturum.iste(Izin.SATIS)
        vt.islem {
            // The durum condition makes the sale happen only once. A second call, or an unknown
            // id, changes 0 rows.
            val n = vt.calistir(
                "UPDATE ikinci_el SET durum='SATILDI', satis_fiyat=?, satis_tarih=?, alici=?, alici_tel=? WHERE id=? AND durum <> 'SATILDI'",
                fiyat, tarih, alici.trim(), aliciTel.trim(), e.id,
            )
            // Throwing here also stops the cash entry below, so a sale cannot be booked twice.
            if (n == 0) error("Bu cihaz zaten satılmış.")
            if (kasayaOdeme != null && fiyat > 0) {
                // If cihaz is blank, the cash description falls back to tur.
                val prefix = if (e.sifir) "Sıfır cihaz satış: " else "İkinci el satış: "
                kasa.yaz(KasaKaydi(
                    tarih = tarih, gelir = true, tutar = fiyat,
                    aciklama = prefix + (e.cihaz.ifBlank { e.tur }) +
                        (if (alici.isNotBlank()) " · ${alici.trim()}" else "") + " (${e.kod})",
                    odeme = kasayaOdeme, kaynak = "İkinci el",
                    kaynakId = e.id,
                ))
            }
        }
        // The log entry and the refresh run only after the block completes without an exception.
        hesap.gunluk("İkinci el cihaz satıldı", "${e.kod} · ${e.cihaz} · ${tlBirim(fiyat)}")
        degisti()
    }

    /** Satışı geri alır; yalnız stok durumu döner, kasa kaydı silinmez. */
    fun satisiGeriAl(e: IkinciEl) {
        Oturum.iste(Izin.SATIS)
        // Clears the sale fields regardless of the current state; the linked cash entry stays in
        // place, as the log text warns.
        vt.calistir(
            "UPDATE ikinci_el SET durum='STOK', satis_fiyat=0, satis_tarih='', alici='', alici_tel='' WHERE id=?",
            e.id,
        )
        hesap.gunluk("İkinci el satışı geri alındı", "${e.kod} · ${e.cihaz} (Kasa kaydı ayrıca silinmeli)")
        degisti()
    }

    /** Kaydı siler; SILME izni gerekir. */
    fun sil(e: IkinciEl) {
        Oturum.iste(Izin.SILME)
        // Only the device row is deleted; cash entries linked to its id are not touched here.
        vt.calistir("DELETE FROM ikinci_el WHERE id = ?", e.id)
        hesap.gunluk("İkinci el kaydı silindi", "${e.kod} · ${e.cihaz}")
        degisti()
    }

    /** 1.x yedeğindeki `ikinci_el` kayıtlarını bir kez içeri alır. Kod/tür/satış bilgisi korunur. */
    fun eskidenAktar(eski: EskiVeri): Int? {
        // Returns null without importing if the flag has ever been written.
        if (vt.ayar("aktarim_ikinci_el") != null) return null
        // If the table already has rows, it writes "atlandi", so later calls stop at the flag
        // check without running the count again.
        if ((vt.tekLong("SELECT count(*) FROM ikinci_el") ?: 0L) > 0L) {
            vt.ayarYaz("aktarim_ikinci_el", "atlandi")
            return null
        }
        var n = 0
        eski.oku { c ->
            vt.islem {
                try {
                    c.createStatement().use { st ->
                        st.executeQuery("SELECT * FROM ikinci_el ORDER BY id").use { r ->
                            fun t(ad: String) = try { r.getString(ad).orEmpty() } catch (_: Exception) { "" }
                            fun s(ad: String) = try { r.getLong(ad) } catch (_: Exception) { 0L }
                            while (r.next()) {
                                // The original ids are kept, and durum is reduced to SATILDI or
                                // STOK. sifir is not copied, so it keeps the table default.
                                vt.calistir(
                                    """INSERT INTO ikinci_el(id, kod, durum, satici, telefon, kimlik, tur, marka, model, seri, renk, hafiza, pil, fatura, garanti, kutu,
                                    garanti_bitis, alis, tarih, satis_fiyat, satis_tarih, alici, alici_tel, not_) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                                    r.getLong("id"), t("kod"),
                                    if (t("durum") == "SATILDI") "SATILDI" else "STOK",
                                    t("satici"), t("telefon"), t("kimlik"),
                                    // boş tür yerine varsayılan tür
                                    t("tur").ifBlank { "Telefon" },
                                    t("marka"), t("model"), t("seri"), t("renk"), t("hafiza"),
                                    s("pil"), s("fatura"), s("garanti"), s("kutu"),
                                    t("garanti_bitis"), s("alis"), t("tarih").ifBlank { java.time.LocalDate.now().toString() },
                                    s("satis_fiyat"), t("satis_tarih"), t("alici"), t("alici_tel"), t("not_"),
                                )
                                n++
                            }
                        }
                    }
                } catch (e: java.sql.SQLException) {
                    // A backup without this table imports nothing, but the flag below is still
                    // written; any other SQL error is rethrown.
                    if (e.message?.contains("no such table") != true) throw e
                }
                // Written inside the same block as the inserts, so the flag is stored together
                // with the imported rows.
                vt.ayarYaz("aktarim_ikinci_el", simdiIso())
            }
        }
        hesap.gunluk("1.x ikinci el kayıtları aktarıldı", "$n kayıt")
        degisti()
        // Returns the count of rows copied, which can be 0 when the backup had no such table.
        return n
    }
}
