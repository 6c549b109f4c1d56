/*
 * Keeps the repair records (servis), their history (servis_olay) and the parts used on them
 * (servis_parca) through Vt. Every write checks the session permission, runs in one transaction,
 * records an event row and a journal line, then bumps surum so Compose readers reload. Parts taken
 * from stock lower the stock through StokDeposu; payments go to the cash book (KasaDeposu) or, at
 * delivery, to the customer's credit account (VeresiyeDeposu). eskidenAktar copies the 1.x
 * servis table once, keeping the ids, because the printed service numbers come from them.
 */
package dorlelin.servis

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Oturum
import dorlelin.kasa.KasaDeposu
import dorlelin.kasa.KasaKaydi
import dorlelin.sade
import dorlelin.simdiIso
import dorlelin.stok.StokDeposu
import dorlelin.tlBirim
import dorlelin.veresiye.Hareket
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.Servis
import dorlelin.veri.ServisDurum
import dorlelin.veri.ServisOlay
import dorlelin.veri.ServisParca
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import dorlelin.veri.servisBarkodCoz
import dorlelin.veri.servisBarkodu
import java.sql.ResultSet
import java.sql.SQLException
import java.time.LocalDate

class ServisDeposu(
    private val vt: Vt,
    private val hesap: HesapDeposu,
    private val kasa: KasaDeposu,
    private val stok: StokDeposu,
    private val veresiye: VeresiyeDeposu,
) {
    /** Her yazma işleminde artan sayaç; ekranlar ve raydaki rozet bununla yenilenir. */
    var surum by mutableStateOf(0)
        private set
    private fun degisti() { surum++ }

    private fun satir(r: ResultSet) = Servis(
        id = r.getLong("id"), tarih = r.getString("tarih"), teslimTarih = r.getString("teslim_tarih"),
        musteri = r.getString("musteri"), telefon = r.getString("telefon"), cihaz = r.getString("cihaz"),
        imei = r.getString("imei"), renk = r.getString("renk"), sifre = r.getString("sifre"),
        ariza = r.getString("ariza"), aksesuar = r.getString("aksesuar"), not = r.getString("not_"),
        durum = r.getString("durum"), ucret = r.getLong("ucret"), alinan = r.getLong("alinan"),
        kullanici = r.getString("kullanici"),
    )

    // ---------------- Sorgular ----------------

    /** Yeniden eskiye tüm kayıtlar. */
    fun tumu(): List<Servis> = vt.sorgu("SELECT * FROM servis ORDER BY id DESC") { satir(it) }

    fun bul(id: Long): Servis? = vt.sorgu("SELECT * FROM servis WHERE id = ?", id) { satir(it) }.firstOrNull()

    private fun filtreyeUyar(s: Servis, f: ServisFiltre, bugun: String): Boolean = when (f) {
        ServisFiltre.ACIK -> s.durumu.acik
        ServisFiltre.TAMIRDE -> s.durumu.tamirde
        ServisFiltre.HAZIR -> s.durumu == ServisDurum.HAZIR
        // Onarılamayıp henüz sahibine geri verilmemiş cihazlar.
        ServisFiltre.IADE -> s.durumu == ServisDurum.IPTAL && s.teslimTarih.isBlank()
        ServisFiltre.BUGUN -> s.teslimTarih == bugun
        ServisFiltre.TUMU -> true
    }

    /**
     * Filtre ve arama: müşteri, cihaz, IMEI, arıza (sade biçimde), telefon rakamları (en az 3) ya da
     * servis no/barkod.
     */
    fun liste(filtre: ServisFiltre, arama: String = ""): List<Servis> {
        val bugun = LocalDate.now().toString()
        val q = arama.trim().sade()
        val rakam = arama.filter { it.isDigit() }
        val no = servisBarkodCoz(arama)
        return tumu().filter { s ->
            filtreyeUyar(s, filtre, bugun) && (q.isEmpty() || s.id == no ||
                s.musteri.sade().contains(q) || s.cihaz.sade().contains(q) || s.ariza.sade().contains(q) ||
                s.imei.contains(q) || (rakam.length >= 3 && s.telefon.filter(Char::isDigit).contains(rakam)))
        }
    }

    /** Genel arama için: filtresiz, en çok 50 sonuç. */
    fun ara(q: String): List<Servis> = if (q.isBlank()) emptyList() else liste(ServisFiltre.TUMU, q).take(50)

    fun sayaclar(): ServisSayaclari {
        val bugun = LocalDate.now().toString()
        val l = tumu()
        fun say(f: ServisFiltre) = l.count { filtreyeUyar(it, f, bugun) }
        return ServisSayaclari(
            tamirde = say(ServisFiltre.TAMIRDE), hazir = say(ServisFiltre.HAZIR), iade = say(ServisFiltre.IADE),
            bugunTeslim = say(ServisFiltre.BUGUN), acik = say(ServisFiltre.ACIK),
        )
    }

    /** Kaydın geçmişi, eskiden yeniye. */
    fun olaylar(servisId: Long): List<ServisOlay> =
        vt.sorgu("SELECT * FROM servis_olay WHERE servis_id = ? ORDER BY id", servisId) { r ->
            ServisOlay(r.getLong("id"), r.getLong("servis_id"), r.getString("zaman"), r.getString("durum"),
                r.getString("aciklama"), r.getString("kullanici"))
        }

    fun parcalar(servisId: Long): List<ServisParca> =
        vt.sorgu("SELECT * FROM servis_parca WHERE servis_id = ? ORDER BY id", servisId) { r ->
            ServisParca(r.getLong("id"), r.getLong("servis_id"), r.getLong("stok_id").takeUnless { r.wasNull() },
                r.getString("ad"), r.getInt("adet"), r.getLong("birim"), r.getInt("ucrete_eklendi") == 1)
        }

    /** Önceki kayıtlardaki cihaz adları, en sık kullanılan önde. */
    fun cihazlar(): List<String> =
        vt.sorgu("SELECT cihaz FROM servis WHERE cihaz <> '' GROUP BY cihaz ORDER BY count(*) DESC LIMIT 200") { it.getString(1) }

    // ---------------- Yazma ----------------

    private fun olayYaz(servisId: Long, durum: String, aciklama: String) {
        vt.calistir(
            "INSERT INTO servis_olay(servis_id, zaman, durum, aciklama, kullanici) VALUES (?,?,?,?,?)",
            servisId, simdiIso(), durum, aciklama, Oturum.kullanici?.ad.orEmpty(),
        )
    }

    /** Yeni kaydı açar (id 0) ya da bilgilerini günceller; durum ve alınan burada değişmez. */
    fun kaydet(s: Servis): Long {
        Oturum.iste(Izin.SATIS)
        require(s.musteri.isNotBlank() || s.telefon.isNotBlank()) { "Müşteri adı ya da telefonu girin" }
        require(s.cihaz.isNotBlank()) { "Cihaz boş olamaz" }
        require(s.ucret >= 0) { "Ücret eksi olamaz" }
        val id = vt.islem {
            if (s.id == 0L) {
                val id = vt.ekle(
                    "INSERT INTO servis(tarih, musteri, telefon, cihaz, imei, renk, sifre, ariza, aksesuar, not_, durum, ucret, alinan, kullanici, zaman) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    s.tarih, s.musteri.trim(), s.telefon.trim(), s.cihaz.trim(), s.imei.trim(), s.renk.trim(),
                    s.sifre.trim(), s.ariza.trim(), s.aksesuar.trim(), s.not.trim(), ServisDurum.ALINDI.name,
                    s.ucret, 0L, Oturum.kullanici?.ad.orEmpty(), simdiIso(),
                )
                olayYaz(id, ServisDurum.ALINDI.name, "Kayıt açıldı")
                hesap.gunluk("Servis kaydı açıldı", "No ${servisBarkodu(id)} · ${s.cihaz.trim()} · ${s.musteri.trim()}")
                id
            } else {
                vt.calistir(
                    "UPDATE servis SET musteri=?, telefon=?, cihaz=?, imei=?, renk=?, sifre=?, ariza=?, aksesuar=?, not_=?, ucret=? WHERE id=?",
                    s.musteri.trim(), s.telefon.trim(), s.cihaz.trim(), s.imei.trim(), s.renk.trim(), s.sifre.trim(),
                    s.ariza.trim(), s.aksesuar.trim(), s.not.trim(), s.ucret, s.id,
                )
                olayYaz(s.id, "", "Kayıt düzenlendi")
                hesap.gunluk("Servis kaydı düzenlendi", "No ${s.no} · ${s.cihaz.trim()}")
                s.id
            }
        }
        degisti()
        return id
    }

    /** Durumu değiştirir ve olay yazar; teslim için [teslimEt] kullanılır. */
    fun durumDegistir(s: Servis, yeni: ServisDurum, aciklama: String = "") {
        Oturum.iste(Izin.SATIS)
        require(yeni != ServisDurum.TESLIM) { "Teslim için teslim et kullanılmalı" }
        val eski = bul(s.id) ?: error("Servis kaydı bulunamadı")
        if (eski.durumu == yeni) return
        vt.islem {
            vt.calistir("UPDATE servis SET durum = ?, teslim_tarih = '' WHERE id = ?", yeni.name, s.id)
            olayYaz(s.id, yeni.name, aciklama.trim().ifEmpty { "${eski.durumu.kisa} → ${yeni.kisa}" })
        }
        hesap.gunluk("Servis durumu değişti", "No ${s.no} · ${eski.durumu.kisa} → ${yeni.kisa}")
        degisti()
    }

    fun notEkle(s: Servis, metin: String) {
        Oturum.iste(Izin.SATIS)
        require(metin.isNotBlank()) { "Not boş olamaz" }
        olayYaz(s.id, "", metin.trim())
        degisti()
    }

    /**
     * Parça ekler. [kaynak] verilirse parça stoktan düşülür (yetmezse hiçbir şey yazılmaz);
     * [ucreteEkle] ise tutarı kaydın ücretine eklenir.
     */
    fun parcaEkle(s: Servis, kaynak: Stok?, ad: String, adet: Int, birim: Long, ucreteEkle: Boolean) {
        Oturum.iste(Izin.SATIS)
        val parcaAdi = ad.trim().ifEmpty { kaynak?.ad.orEmpty() }
        require(parcaAdi.isNotEmpty()) { "Parça adı girin" }
        require(adet > 0) { "Adet girin" }
        require(birim >= 0) { "Fiyat eksi olamaz" }
        vt.islem {
            if (kaynak != null) stok.adetYaz(kaynak.id, -adet, "Servis No ${s.no}", birim)
            vt.calistir(
                "INSERT INTO servis_parca(servis_id, stok_id, ad, adet, birim, ucrete_eklendi) VALUES (?,?,?,?,?,?)",
                s.id, kaynak?.id, parcaAdi, adet, birim, ucreteEkle,
            )
            if (ucreteEkle) vt.calistir("UPDATE servis SET ucret = ucret + ? WHERE id = ?", birim * adet, s.id)
            olayYaz(s.id, "", "Parça: $parcaAdi ×$adet" + if (birim > 0) " · ${tlBirim(birim * adet)}" else "")
        }
        hesap.gunluk("Servise parça eklendi", "No ${s.no} · $parcaAdi ×$adet")
        degisti()
    }

    /** Parçayı kaldırır; stoktan geldiyse stoğa geri koyar, ücrete eklendiyse ücretten düşer. */
    fun parcaSil(s: Servis, p: ServisParca) {
        Oturum.iste(Izin.SATIS)
        vt.islem {
            vt.calistir("DELETE FROM servis_parca WHERE id = ?", p.id)
            // Ürün silinmişse stoğa dönecek yer yoktur; parça yine kaldırılır.
            if (p.stokId != null && stok.bul(p.stokId) != null) stok.adetYaz(p.stokId, p.adet, "Servis No ${s.no} parça iadesi", p.birim)
            if (p.ucreteEklendi) vt.calistir("UPDATE servis SET ucret = MAX(ucret - ?, 0) WHERE id = ?", p.toplam, s.id)
            olayYaz(s.id, "", "Parça kaldırıldı: ${p.ad} ×${p.adet}")
        }
        hesap.gunluk("Servisten parça kaldırıldı", "No ${s.no} · ${p.ad} ×${p.adet}")
        degisti()
    }

    private fun kasayaYaz(s: Servis, tutar: Long, odeme: String, aciklama: String) {
        kasa.yaz(KasaKaydi(tarih = LocalDate.now().toString(), gelir = true, tutar = tutar,
            aciklama = "$aciklama: Servis No ${s.no} · ${s.cihaz}", odeme = odeme, kaynak = "Servis", kaynakId = s.id))
        vt.calistir("UPDATE servis SET alinan = alinan + ? WHERE id = ?", tutar, s.id)
    }

    /** Teslimden önce alınan ödeme (kapora); kasaya gelir yazılır. */
    fun odemeAl(s: Servis, tutar: Long, odeme: String) {
        Oturum.iste(Izin.SATIS)
        require(tutar > 0) { "Tutar sıfırdan büyük olmalı" }
        vt.islem {
            kasayaYaz(s, tutar, odeme, "Servis ödemesi")
            olayYaz(s.id, "", "Ödeme alındı: ${tlBirim(tutar)} · $odeme")
        }
        hesap.gunluk("Servis ödemesi alındı", "No ${s.no} · ${tlBirim(tutar)} · $odeme")
        degisti()
    }

    /**
     * Cihazı teslim eder. [tutar] kasaya [odeme] ile gelir yazılır; [cariId] verilirse tutar kasaya
     * değil, o carinin veresiye hesabına borç olarak yazılır. İade (onarılamayan) kayıt İade durumunda
     * kalır, yalnızca teslim günü yazılır; diğerleri Teslim edildi olur.
     */
    fun teslimEt(s: Servis, tutar: Long, odeme: String, cariId: Long? = null) {
        Oturum.iste(Izin.SATIS)
        require(tutar >= 0) { "Tutar eksi olamaz" }
        val eski = bul(s.id) ?: error("Servis kaydı bulunamadı")
        require(eski.teslimTarih.isBlank()) { "Bu cihaz zaten teslim edildi" }
        val yeni = if (eski.durumu == ServisDurum.IPTAL) ServisDurum.IPTAL else ServisDurum.TESLIM
        vt.islem {
            val odemeNotu = when {
                tutar == 0L -> ""
                cariId != null -> {
                    val cari = veresiye.cari(cariId) ?: error("Cari bulunamadı")
                    veresiye.hareketEkle(Hareket(cariId = cariId, tarih = LocalDate.now().toString(), borc = true,
                        tutar = tutar, aciklama = "Servis No ${s.no} · ${s.cihaz}"))
                    vt.calistir("UPDATE servis SET alinan = alinan + ? WHERE id = ?", tutar, s.id)
                    " · ${tlBirim(tutar)} veresiyeye (${cari.ad})"
                }
                else -> { kasayaYaz(s, tutar, odeme, "Servis teslimi"); " · ${tlBirim(tutar)} · $odeme" }
            }
            vt.calistir("UPDATE servis SET durum = ?, teslim_tarih = ? WHERE id = ?", yeni.name, LocalDate.now().toString(), s.id)
            olayYaz(s.id, yeni.name, (if (yeni == ServisDurum.IPTAL) "İade edildi" else "Teslim edildi") + odemeNotu)
        }
        hesap.gunluk("Servis teslim edildi", "No ${s.no} · ${s.cihaz}" + if (tutar > 0) " · ${tlBirim(tutar)}" else "")
        degisti()
    }

    fun sil(s: Servis) {
        Oturum.iste(Izin.SILME)
        // Olaylar ve parçalar ON DELETE CASCADE ile gider; stoktan düşülen parçalar geri konmaz.
        vt.calistir("DELETE FROM servis WHERE id = ?", s.id)
        hesap.gunluk("Servis kaydı silindi", "No ${s.no} · ${s.cihaz} · ${s.musteri}")
        degisti()
    }

    // ---------------- 1.x aktarımı ----------------

    /**
     * 1.x servis tablosunu bir kez aktarır; kayıt numaraları (id) korunur. Servis tablosu doluysa
     * atlanır. @return aktarılan kayıt sayısı, aktarım yapılmadıysa null.
     */
    fun eskidenAktar(eski: EskiVeri): Int? {
        if (vt.ayar("aktarim_servis") != null) return null
        if ((vt.tekLong("SELECT count(*) FROM servis") ?: 0L) > 0L) {
            vt.ayarYaz("aktarim_servis", "atlandi"); return null
        }
        var n = 0
        eski.oku { c ->
            vt.islem {
                try {
                    c.createStatement().use { st ->
                        st.executeQuery("SELECT * FROM servis ORDER BY id").use { r ->
                            // Eski tabloda olmayan sütunlar boş/sıfır okunur.
                            fun t(ad: String) = try { r.getString(ad).orEmpty() } catch (_: Exception) { "" }
                            fun l(ad: String) = try { r.getLong(ad) } catch (_: Exception) { 0L }
                            while (r.next()) {
                                val id = r.getLong("id")
                                val durum = ServisDurum.bul(t("durum")).name
                                val tarih = t("tarih").ifBlank { LocalDate.now().toString() }
                                vt.calistir(
                                    "INSERT INTO servis(id, tarih, teslim_tarih, musteri, telefon, cihaz, imei, renk, sifre, ariza, aksesuar, not_, durum, ucret, alinan, kullanici, zaman) " +
                                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                    id, tarih, t("teslim_tarih"), t("musteri"), t("telefon"), t("cihaz"), t("imei"),
                                    t("renk"), t("sifre"), t("ariza"), t("aksesuar"), t("not_").ifBlank { t("not") },
                                    durum, l("ucret"), l("alinan"), t("kullanici"), "${tarih.take(10)}T00:00:00",
                                )
                                vt.calistir(
                                    "INSERT INTO servis_olay(servis_id, zaman, durum, aciklama, kullanici) VALUES (?,?,?,?,?)",
                                    id, simdiIso(), durum, "1.x'ten aktarıldı", "",
                                )
                                n++
                            }
                        }
                    }
                } catch (e: SQLException) {
                    // Eski veride servis tablosu yoksa aktarılacak bir şey yok.
                    if (e.message?.contains("no such table") != true) throw e
                }
                vt.ayarYaz("aktarim_servis", simdiIso())
            }
        }
        hesap.gunluk("1.x servis verisi aktarıldı", "$n kayıt")
        degisti()
        return n
    }
}
