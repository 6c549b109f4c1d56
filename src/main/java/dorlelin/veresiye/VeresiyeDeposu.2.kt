/*
 * Stores customer credit accounts (cari) and their debt and payment movements (hareket) through
 * Vt, and records every write in HesapDeposu's journal. Reads build CariOzet rows from one grouped
 * join, where B movements add to the balance and all others subtract; liste and ozet then filter,
 * sort and total those rows in memory. Each write checks a session permission with Oturum.iste,
 * runs its SQL, writes a journal line and calls degisti last, so Compose readers of surum query
 * again. eskidenAktar copies an older database once, inside a single transaction.
 */
package dorlelin.veresiye

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.sade
import dorlelin.simdiIso
import dorlelin.tl
import dorlelin.tlBirim
import dorlelin.veri.Vt
import java.sql.ResultSet
import java.time.LocalDate
import kotlin.math.abs

class VeresiyeDeposu(private val vt: Vt, private val hesap: HesapDeposu) {

    /** Her yazma işleminde artan sayaç. */
    var surum by mutableStateOf(0)
        private set

    /**
     * Every write method calls this as its final step. If a new write skips it, screens that
     * observe surum keep showing stale data.
     */
    private fun degisti() { surum++ }

    /* ---------- sorgular ---------- */
    private fun cariSatir(r: ResultSet) = Cari(
        r.getLong("id"), r.getString("ad"), r.getString("telefon"),
        r.getString("telefon2"), r.getString("adres"), r.getString("sirket"),
        r.getString("baba_adi"), r.getString("tc"), r.getString("eposta"),
        r.getString("not_"), r.getString("kayit")
    )

    /** Tüm carilerin bakiye + özet bilgisiyle listesi. Tek sorguda toplanır. */
    fun ozetler(): List<CariOzet> = vt.sorgu(
        """SELECT c.*,
             coalesce(sum(CASE h.tur WHEN 'B' THEN h.tutar ELSE -h.tutar END), 0) AS bakiye,
             coalesce(max(h.tarih), '') AS son_islem,
             coalesce(max(CASE WHEN h.tur = 'T' THEN h.tarih END), c.son_odeme) AS son_tahsilat,
             coalesce(min(CASE WHEN h.tur = 'B' THEN h.tarih END), c.ilk_borc) AS ilk
           FROM cari c LEFT JOIN hareket h ON h.cari_id = c.id GROUP BY c.id"""
    ) { r -> CariOzet(cariSatir(r), r.getLong("bakiye"), r.getString("son_islem"),
        r.getString("son_tahsilat") ?: "", r.getString("ilk") ?: "") }

    /**
     * Filters and sorts in memory over the full ozetler result, so each call runs the grouped
     * query again.
     */
    fun liste(arama: String, filtre: CariFiltre, sira: CariSira): List<CariOzet> {
        // q is compared against the same sade form of name, company and address.
        val q = arama.trim().sade()
        // Only the digits of the search text are kept. A phone match needs at least 3 of them, so
        // "ab 12" gives "12" and is never matched against phones.
        val rakam = arama.filter { it.isDigit() }
        return ozetler().asSequence()
            .filter { o ->
                q.isEmpty() || o.cari.ad.sade().contains(q) ||
                    o.cari.sirket.sade().contains(q) || o.cari.adres.sade().contains(q) ||
                    (rakam.length >= 3 && (o.cari.telefon.filter(Char::isDigit).contains(rakam) ||
                        o.cari.telefon2.filter(Char::isDigit).contains(rakam)))
            }
            .filter { o -> when (filtre) {
                CariFiltre.TUMU -> true
                // A positive balance means more B than T, so the customer owes money. A negative
                // balance means they are in credit.
                CariFiltre.BORCLU -> o.bakiye > 0
                CariFiltre.ALACAKLI -> o.bakiye < 0
                CariFiltre.GECIKEN -> o.odemesizGun >= 60
            } }
            .sortedWith(
                when (sira) {
                    CariSira.AD -> compareBy { it.cari.ad.sade() }
                    CariSira.BAKIYE -> compareByDescending { it.bakiye }
                    // Values are compared as strings, so an empty sonIslem (no movements) loses to
                    // the registration value. Equal values put the higher id first.
                    CariSira.SON_ISLEM -> compareByDescending<CariOzet> { maxOf(it.sonIslem, it.cari.kayit) }
                        .thenByDescending { it.cari.id }
                    CariSira.GECIKME -> compareByDescending { it.odemesizGun }
                }
            ).toList()
    }

    /**
     * Fields, in order: total of positive balances only, number of debtors, number of all
     * accounts, and number with odemesizGun of 60 or more.
     */
    fun ozet(): VeresiyeOzeti {
        val l = ozetler()
        return VeresiyeOzeti(l.filter { it.bakiye > 0 }.sumOf { it.bakiye }, l.count { it.bakiye > 0 }, l.size, l.count { it.odemesizGun >= 60 })
    }

    /* ---- sıralama tercihi ---- */
    fun siraAyari(): String? = try { vt.ayar("veresiye_sira") } catch (_: Exception) { null }
    /**
     * Failures are ignored, so a sort choice that cannot be saved is simply lost.
     */
    fun siraAyariYaz(s: String) { try { vt.ayarYaz("veresiye_sira", s) } catch (_: Exception) {} }

    /** Bu ayın tahsilatları ve yeni borçları. Hesap kapatma hareketleri borca sayılmaz. */
    fun buAy(): Pair<Long, Long> {
        // The first seven characters of an ISO date are the year-month prefix, which is matched
        // against substr(tarih, 1, 7).
        val ay = LocalDate.now().toString().take(7)
        val t = vt.tekLong("SELECT coalesce(sum(tutar), 0) FROM hareket WHERE tur = 'T' AND substr(tarih, 1, 7) = ?", ay) ?: 0
        // Only B rows carrying hesabiSifirla's exact description are excluded. A closing that
        // writes a T row still counts as a collection in t.
        val b = vt.tekLong("SELECT coalesce(sum(tutar), 0) FROM hareket WHERE tur = 'B' AND substr(tarih, 1, 7) = ? AND aciklama <> 'Hesap kapatıldı'", ay) ?: 0
        return t to b
    }

    /**
     * Duplicates are removed by their sade form, so the first spelling seen is kept.
     */
    fun adresler(): List<String> = ozetler().map { adresYeri(it.cari.adres) }
        .filter { it.isNotBlank() }.distinctBy { it.sade() }.sortedBy { it.sade() }

    fun cari(id: Long): Cari? = vt.sorgu("SELECT * FROM cari WHERE id = ?", id) { cariSatir(it) }.firstOrNull()

    /**
     * Uses the same sign rule as ozetler. Returns 0 when the account has no movements.
     */
    fun bakiye(id: Long): Long =
        vt.tekLong("SELECT coalesce(sum(CASE tur WHEN 'B' THEN tutar ELSE -tutar END), 0) FROM hareket WHERE cari_id = ?", id) ?: 0

    /**
     * Sorting by id after tarih keeps same-day entries in insertion order. Any tur other than 'B'
     * is read as a payment.
     */
    fun hareketler(cariId: Long): List<Hareket> = vt.sorgu(
        "SELECT * FROM hareket WHERE cari_id = ? ORDER BY tarih, id", cariId
    ) { r -> Hareket(r.getLong("id"), r.getLong("cari_id"), r.getString("tarih"),
        r.getString("tur") == "B", r.getLong("tutar"), r.getString("aciklama"), r.getString("kullanici")) }

    /** En sık kullanılan açıklamalar. */
    fun aciklamalar(): List<String> = vt.sorgu(
        "SELECT aciklama FROM hareket WHERE aciklama <> '' GROUP BY aciklama ORDER BY count(*) DESC LIMIT 200"
    ) { it.getString(1) }

    /**
     * Null when the account does not exist. Also null when getBytes returns null for an empty
     * photo column.
     */
    fun foto(id: Long): ByteArray? = vt.sorgu("SELECT foto FROM cari WHERE id = ?", id) { it.getBytes(1) }.firstOrNull()

    /** Telefonunun son 10 hanesi aynı olan başka cari. */
    fun telefonlaBul(tel: String, haric: Long = 0): Cari? {
        // Only the last ten digits are compared, so a number written with a country prefix still
        // matches the same number without it.
        val r = tel.filter(Char::isDigit).takeLast(10)
        if (r.length < 10) return null
        // Loads every other account and compares in memory. haric lets an edit screen leave out
        // the account being edited.
        return vt.sorgu("SELECT * FROM cari WHERE id <> ?", haric) { cariSatir(it) }.firstOrNull {
            it.telefon.filter(Char::isDigit).endsWith(r) || it.telefon2.filter(Char::isDigit).endsWith(r)
        }
    }

    /* ---------- yazma ---------- */
    fun cariKaydet(c: Cari): Long {
        // The permission is checked before validation and before any SQL runs.
        Oturum.iste(Izin.SATIS)
        require(c.ad.isNotBlank()) { "Ad boş olamaz" }
        // An id of 0 marks a new account. kayit is written only on insert, and the update leaves
        // kayit and foto as they are.
        val id = if (c.id == 0L) {
            val id = vt.ekle(
                "INSERT INTO cari(ad, telefon, telefon2, adres, sirket, baba_adi, tc, eposta, not_, kayit) VALUES (?,?,?,?,?,?,?,?,?,?)",
                c.ad.trim(), c.telefon.trim(), c.telefon2.trim(), c.adres.trim(), c.sirket.trim(),
                c.babaAdi.trim(), c.tc.trim(), c.eposta.trim(), c.not.trim(), c.kayit
            )

            hesap.gunluk("Cari eklendi", c.ad.trim())
            id
        } else {
            vt.calistir(
                "UPDATE cari SET ad=?, telefon=?, telefon2=?, adres=?, sirket=?, baba_adi=?, tc=?, eposta=?, not_=? WHERE id=?",
                c.ad.trim(), c.telefon.trim(), c.telefon2.trim(), c.adres.trim(), c.sirket.trim(),
                c.babaAdi.trim(), c.tc.trim(), c.eposta.trim(), c.not.trim(), c.id
            )

            hesap.gunluk("Cari güncellendi", c.ad.trim())
            c.id
        }
        degisti()
        return id
    }

    fun cariSil(c: Cari) {
        Oturum.iste(Izin.SILME)
        // The balance is read before the delete so the journal line can show it.
        val b = bakiye(c.id)
        vt.calistir("DELETE FROM cari WHERE id = ?", c.id)
        hesap.gunluk("Cari silindi", "${c.ad} · bakiye ${b.tlBirim()}")
        degisti()
    }

    fun fotoKaydet(id: Long, veri: ByteArray?) {
        Oturum.iste(Izin.SATIS)
        // Passing null clears the stored photo.
        vt.calistir("UPDATE cari SET foto = ? WHERE id = ?", veri, id)
        degisti()
    }

    fun hareketEkle(h: Hareket): Long {
        Oturum.iste(Izin.SATIS)
        // Amounts are always positive. The direction comes only from the borc flag, stored as "B"
        // or "T".
        require(h.tutar > 0) { "Tutar sıfırdan büyük olmalı" }
        val id = vt.ekle(
            "INSERT INTO hareket(cari_id, tarih, tur, tutar, aciklama, kullanici, zaman) VALUES (?,?,?,?,?,?,?)",
            h.cariId, h.tarih, if (h.borc) "B" else "T", h.tutar, h.aciklama.trim(),
            Oturum.kullanici?.ad.orEmpty(), simdiIso()
        )

        // The account name is looked up after the insert. It is empty if no such account exists.
        hesap.gunluk(if (h.borc) "Borç yazıldı" else "Tahsilat alındı",
            "${cari(h.cariId)?.ad.orEmpty()} · ${h.tutar.tlBirim()}" +
                if (h.aciklama.isNotBlank()) " · ${h.aciklama.trim()}" else "")

        degisti()
        return id
    }

    /** Bir hareketi düzeltir. */
    fun hareketGuncelle(eski: Hareket, yeni: Hareket) {
        Oturum.iste(Izin.SATIS)
        require(yeni.tutar > 0) { "Tutar sıfırdan büyük olmalı" }
        // Matches the row by eski.id. cari_id, kullanici and zaman stay unchanged.
        vt.calistir("UPDATE hareket SET tarih=?, tur=?, tutar=?, aciklama=? WHERE id=?",
            yeni.tarih, if (yeni.borc) "B" else "T", yeni.tutar, yeni.aciklama.trim(), eski.id)

        hesap.gunluk(
            "Hareket düzeltildi",
            "${cari(eski.cariId)?.ad.orEmpty()} · ${if (eski.borc) "borç" else "tahsilat"} ${eski.tutar.tl()} → " +
                "${if (yeni.borc) "borç" else "tahsilat"} ${yeni.tutar.tl()}"
        )

        degisti()
    }

    /** Bir hareketi siler — silme yetkisini ister. */
    fun hareketSil(h: Hareket) {
        // Deleting needs SILME, while editing a movement only needs SATIS.
        Oturum.iste(Izin.SILME)
        vt.calistir("DELETE FROM hareket WHERE id = ?", h.id)
        hesap.gunluk("Hareket silindi", "${cari(h.cariId)?.ad.orEmpty()} · ${if (h.borc) "borç" else "tahsilat"} " +
            "${h.tutar.tlBirim()} · ${h.aciklama}")
        degisti()
    }

    /** Bakiyeyi sıfırlamak silmek değil — ters yönde sadece açıklamalı bir hareket yazılır. */
    fun hesabiSifirla(c: Cari) {
        Oturum.iste(Izin.SIFIRLA)
        val b = bakiye(c.id)
        // A zero balance writes nothing: no movement, no journal line and no surum change.
        if (b == 0L) return

        // Writes the opposite direction for the absolute amount: a balance of 1500 gets a T of
        // 1500 and a balance of -300 gets a B of 300, so bakiye returns 0. The description is the
        // text buAy filters on.
        vt.ekle(
            "INSERT INTO hareket(cari_id, tarih, tur, tutar, aciklama, kullanici, zaman) VALUES (?,?,?,?,?,?,?)",
            c.id, LocalDate.now().toString(), if (b > 0) "T" else "B", abs(b),
            "Hesap kapatıldı", Oturum.kullanici?.ad.orEmpty(), simdiIso()
        )

        hesap.gunluk("Hesap sıfırlandı", "${c.ad} · ${b.tlBirim()}")
        degisti()
    }

    /** 1.x veresiye veritabanından aktarım. */
    fun eskidenAktar(eski: EskiVeri): Pair<Int, Int>? {
        // Any value already stored under this key, a timestamp or "atlandi", means the copy ran or
        // was skipped. In that case the method returns null.
        if (vt.ayar("aktarim_veresiye") != null) return null
        // If accounts already exist, the key is set so the copy is never tried again.
        if ((vt.tekLong("SELECT count(*) FROM cari") ?: 0) > 0) { vt.ayarYaz("aktarim_veresiye", "atlandi"); return null }
        var cariSay = 0; var hareketSay = 0
        eski.oku { c ->
            val idler = HashMap<Long, Long>() // eski id → yeni id
            // The completion marker is written inside the same transaction as the copied rows, so
            // both are kept or neither is.
            vt.islem {
                c.createStatement().use { s ->
                    s.executeQuery("SELECT * FROM cari ORDER BY id").use { r ->
                        while (r.next()) {
                            // eski koy ve adres alanlarını tek adreste birleştir
                            val koy = metin(r, "koy").trim(); val a = metin(r, "adres").trim()
                            // The village is put in front of the address unless the address
                            // already contains it, ignoring case. Village "K" and address "M" give
                            // "K M", and an empty address gives just "K".
                            val adres = if (koy.isNotEmpty() && !a.contains(koy, true))
                                listOf(koy, a).filter(String::isNotEmpty).joinToString(" ") else a
                            // A blank name becomes "(isimsiz)" and a blank kayit becomes today.
                            // The old id is kept in eski_id.
                            val yeni = vt.ekle(
                                "INSERT INTO cari(ad, telefon, telefon2, adres, sirket, baba_adi, tc, eposta, kayit, son_odeme, ilk_borc, eski_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                                metin(r, "ad").ifBlank { "(isimsiz)" }, metin(r, "tel1"), metin(r, "tel2"),
                                adres, metin(r, "sirket"), metin(r, "baba_adi"),
                                metin(r, "tc"), metin(r, "eposta"), metin(r, "kayit").ifBlank { LocalDate.now().toString() },
                                metin(r, "son_odeme"), metin(r, "ilk_borc"), r.getLong("id")
                            )

                            // Maps old ids to new ones, so movements and photos can be attached to
                            // the new rows.
                            idler[r.getLong("id")] = yeni; cariSay++
                        }
                    }
                    s.executeQuery("SELECT * FROM hareket ORDER BY id").use { r ->
                        while (r.next()) {
                            // Movements whose account was not copied are skipped.
                            val cid = idler[r.getLong("cari_id")] ?: continue
                            val tutar = r.getLong("tutar")
                            // Non-positive amounts are dropped, matching the rule in hareketEkle.
                            if (tutar <= 0) continue
                            // A blank tur becomes "B" and kullanici is left empty. zaman is built
                            // as tarih + "T" + saat, with midnight when saat is blank.
                            vt.calistir(
                                "INSERT INTO hareket(cari_id, tarih, tur, tutar, aciklama, kullanici, zaman) VALUES (?,?,?,?,?,?,?)",
                                cid, metin(r, "tarih"), metin(r, "tur").ifBlank { "B" }, tutar,
                                metin(r, "aciklama"), "", metin(r, "tarih") + "T" + metin(r, "saat").ifBlank { "00:00:00" }
                            )

                            hareketSay++
                        }
                    }
                    // Any error while reading photos is ignored here, not only a missing table.
                    try { // fotoğraflar ayrı tabloda
                        s.executeQuery("SELECT cari_id, veri FROM foto").use { r ->
                            while (r.next()) idler[r.getLong(1)]?.let { vt.calistir("UPDATE cari SET foto = ? WHERE id = ?", r.getBytes(2), it) }
                        }
                    } catch (_: Exception) { /* foto tablosu yoksa atla */ }
                }
                vt.ayarYaz("aktarim_veresiye", simdiIso())
            }
        }
        // Journaling and degisti run only after eski.oku has returned.
        hesap.gunluk("1.x veresiye verisi aktarıldı", "$cariSay cari, $hareketSay hareket")
        degisti()
        return cariSay to hareketSay
    }

    /**
     * A missing column or a SQL null both read as an empty string.
     */
    private fun metin(r: ResultSet, kolon: String) = try { r.getString(kolon) ?: "" } catch (_: Exception) { "" }
}
