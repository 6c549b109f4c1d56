/*
 * Keeps a cash book in the kasa table through Vt: the query methods map rows into KasaKaydi with
 * satir, and the summary helpers fold those lists into totals. Each write stores the row first,
 * then logs a line through hesap.gunluk, then increments surum. ekle, guncelle and sil check the
 * session permission first, while yaz skips that check for callers that have already done it.
 * eskidenAktar is a one-time import that the aktarim_kasa setting guards.
 */
package dorlelin.kasa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.simdiIso
import dorlelin.tlBirim
import dorlelin.veri.Vt
import java.sql.ResultSet
import java.time.LocalDate
import java.time.YearMonth

/** Kasa defteri; yazma işlemleri hesap günlüğüne iz notu düşer. */
class KasaDeposu(
    private val vt: Vt,
    private val hesap: HesapDeposu,
) {
    /**
     * Incremented only after a write has succeeded, so observers of this Compose state know to
     * reload.
     */
    var surum by mutableStateOf(0)
        private set

    /**
     * Column tur "G" marks income and any other value marks an expense; getLong returns 0 for a
     * SQL NULL, so wasNull turns kaynak_id back into null.
     */
    private fun satir(r: ResultSet) = KasaKaydi(
        id = r.getLong("id"),
        tarih = r.getString("tarih"),
        gelir = r.getString("tur") == "G",
        tutar = r.getLong("tutar"),
        aciklama = r.getString("aciklama"),
        odeme = r.getString("odeme"),
        kaynak = r.getString("kaynak"),
        kaynakId = r.getLong("kaynak_id").takeUnless { r.wasNull() },
        kullanici = r.getString("kullanici"),
    )

    // ====================== Sorgular ======================

    fun gun(d: LocalDate): List<KasaKaydi> =
        vt.sorgu("SELECT * FROM kasa WHERE tarih = ? ORDER BY id DESC", *arrayOf<Any?>(d.toString()), satir = ::satir)

    fun aralik(bas: LocalDate, son: LocalDate): List<KasaKaydi> =
        vt.sorgu(
            "SELECT * FROM kasa WHERE tarih BETWEEN ? AND ? ORDER BY tarih, id",
            *arrayOf<Any?>(bas.toString(), son.toString()), satir = ::satir,
        )

    /**
     * bol holds the net per payment method, income minus expense; for example, Nakit income of 500
     * and Nakit expense of 200 give 300. Rows whose odeme is not in ODEME_SEKILLERI still count in
     * gelir and gider but not in bol.
     */
    fun ozet(l: List<KasaKaydi>): GunOzeti {
        val gelir = l.filter { it.gelir }.sumOf { it.tutar }
        val gider = l.filterNot { it.gelir }.sumOf { it.tutar }
        val bol = ODEME_SEKILLERI.associateWith { o ->
            l.filter { it.gelir && it.odeme == o }.sumOf { it.tutar } -
                l.filterNot { it.gelir }.filter { it.odeme == o }.sumOf { it.tutar }
        }
        return GunOzeti(gelir, gider, bol)
    }

    /** Verilen ayın günlük net toplamları. */
    fun ayNetleri(ay: YearMonth): Map<LocalDate, Long> =
        aralik(ay.atDay(1), ay.atEndOfMonth())
            .groupBy { LocalDate.parse(it.tarih) }
            .mapValues { (_, l) -> l.sumOf { if (it.gelir) it.tutar else -it.tutar } }

    /** Yılı, ay-ay özetler. */
    fun aylik(yil: Int): Map<Int, Toplam> =
        aralik(LocalDate.of(yil, 1, 1), LocalDate.of(yil, 12, 31))
            .groupBy { LocalDate.parse(it.tarih).monthValue }
            .mapValues { (_, l) -> toplam(l) }

    /**
     * adet counts income rows only; for example, incomes of 100 and 50 plus an expense of 30 give
     * adet 2, gelir 150 and gider 30.
     */
    fun toplam(l: List<KasaKaydi>) = Toplam(
        adet = l.count { it.gelir },
        gelir = l.filter { it.gelir }.sumOf { it.tutar },
        gider = l.filterNot { it.gelir }.sumOf { it.tutar },
    )

    fun ara(q: String): List<KasaKaydi> {
        val t = q.trim()
        // A blank query returns nothing instead of matching every row through "%%".
        if (t.isEmpty()) return emptyList()
        // The text is bound as a parameter, but any % or _ the user types still act as LIKE
        // wildcards; only the newest 300 matches come back.
        return vt.sorgu(
            "SELECT * FROM kasa WHERE aciklama LIKE ? ORDER BY tarih DESC, id DESC LIMIT 300",
            *arrayOf<Any?>("%$t%"), satir = ::satir,
        )
    }

    /** Kayıtlı gelirlerden açıklama → son fiyat haritası. */
    fun sonFiyatlar(): Map<String, Long> =
        vt.sorgu(
            "SELECT aciklama, tutar FROM kasa WHERE tur = 'G' AND aciklama <> '' ORDER BY id",
        ) { it.getString(1) to it.getLong(2) }.toMap()

    fun sonOdeme(): String {
        val v = vt.ayar("son_odeme")
        // Falls back to "Nakit" when the setting is missing or no longer names a known method.
        return if (v != null && v in ODEME_SEKILLERI) v else "Nakit"
    }

    fun sonOdemeYaz(o: String) {
        // A failed save of this preference is ignored, so it never interrupts the caller.
        try {
            vt.ayarYaz("son_odeme", o)
        } catch (_: Exception) {
        }
    }

    /** Açıklamalar; en sık kullanılanlar önden. */
    fun aciklamalar(): List<String> =
        vt.sorgu(
            "SELECT aciklama FROM kasa WHERE aciklama <> '' GROUP BY aciklama " +
                "ORDER BY count(*) DESC LIMIT 200",
        ) { it.getString(1) }

    // ====================== Yazma (iz notlarıyla) ======================

    /** Oturum kontrolü yapar; kasa için en az satış yetkisi gerekir. */
    fun ekle(k: KasaKaydi): Long {
        Oturum.iste(Izin.SATIS)
        return yaz(k)
    }

    /** Oturum kontrolü YAPMAZ. */
    fun yaz(k: KasaKaydi): Long {
        // Zero or negative amounts throw IllegalArgumentException before anything is written.
        require(k.tutar > 0) { "Tutar sıfırdan büyük olmalı" }
        // The user name is stored as empty when no one is logged in.
        val kul = Oturum.kullanici?.ad ?: ""
        val id = vt.ekle(
            "INSERT INTO kasa(tarih, tur, tutar, aciklama, odeme, kaynak, kaynak_id, kullanici, zaman) " +
                "VALUES (?,?,?,?,?,?,?,?,?)",
            *arrayOf<Any?>(k.tarih, if (k.gelir) "G" else "C", k.tutar, k.aciklama.trim(),
                k.odeme, k.kaynak, k.kaynakId, kul, simdiIso()),
        )
        // If the insert throws, this log line and the surum increment never happen.
        hesap.gunluk(
            if (k.gelir) "Kasa: gelir" else "Kasa: gider",
            "${k.aciklama.trim()} · ${tlBirim(k.tutar)} · ${k.odeme}",
        )
        surum++
        return id
    }

    fun guncelle(k: KasaKaydi) {
        Oturum.iste(Izin.SATIS)
        // Only tarih, tur, tutar, aciklama and odeme change; kaynak, kaynak_id, kullanici and
        // zaman keep their stored values.
        require(k.tutar > 0) { "Tutar sıfırdan büyük olmalı" }
        vt.calistir(
            "UPDATE kasa SET tarih=?, tur=?, tutar=?, aciklama=?, odeme=? WHERE id=?",
            *arrayOf<Any?>(k.tarih, if (k.gelir) "G" else "C", k.tutar, k.aciklama.trim(), k.odeme, k.id),
        )
        hesap.gunluk("Kasa kaydı düzeltildi",
            "${k.aciklama.trim()} · ${tlBirim(k.tutar)}")
        surum++
    }

    fun sil(k: KasaKaydi) {
        Oturum.iste(Izin.SILME)
        vt.calistir("DELETE FROM kasa WHERE id = ?", *arrayOf<Any?>(k.id))
        // The log text uses the caller's copy of the record, with aciklama untrimmed.
        hesap.gunluk("Kasa kaydı silindi", "${k.aciklama} · ${tlBirim(k.tutar)}")
        surum++
    }

    // ====================== 1.x işten aktarım ======================

    /** 1.x is_kaydi tablosundaki tutarı pozitif satırları kasaya (kaynak 1.x) geçirir;
     * daha önce aktarıldıysa ya da kasa boş değilse null. */
    fun eskidenAktar(eski: EskiVeri): Int? {
        // Any stored value counts as done, whether a timestamp or "atlandi".
        if (vt.ayar("aktarim_kasa") != null) return null
        // A non-empty cash book is marked as skipped, so later calls return null without counting
        // rows again.
        if ((vt.tekLong("SELECT count(*) FROM kasa") ?: 0L) > 0L) {
            vt.ayarYaz("aktarim_kasa", "atlandi")
            return null
        }
        var n = 0
        eski.oku { c ->
            vt.islem {
                c.createStatement().use { s ->
                    s.executeQuery("SELECT * FROM is_kaydi ORDER BY id").use { r ->
                        fun m(ad: String, v: String = "") = try { r.getString(ad) ?: v } catch (_: Exception) { v }
                        while (r.next()) {
                            val tutar = r.getLong("tutar")
                            // Rows with non-positive amounts are skipped, the same rule that yaz
                            // enforces.
                            if (tutar <= 0) continue
                            // A blank tur becomes "G" and a blank odeme becomes "Nakit"; zaman is
                            // built from the old date at midnight.
                            vt.calistir(
                                "INSERT INTO kasa(tarih, tur, tutar, aciklama, odeme, kaynak, kullanici, zaman) " +
                                    "VALUES (?,?,?,?,?,?,?,?)",
                                *arrayOf<Any?>(
                                    m("tarih"), m("tur", "G").ifBlank { "G" }, tutar,
                                    m("aciklama"), m("odeme", "Nakit").ifBlank { "Nakit" },
                                    "1.x", "", "${m("tarih")}T00:00:00",
                                ),
                            )
                            n++
                        }
                    }
                }
                // The completion marker is written only after the loop has gone through every
                // source row.
                vt.ayarYaz("aktarim_kasa", simdiIso())
            }
        }
        // This line is logged even when no rows qualified and n is 0.
        hesap.gunluk("1.x kasa verisi aktarıldı", "$n kayıt")
        surum++
        return n
    }
}
