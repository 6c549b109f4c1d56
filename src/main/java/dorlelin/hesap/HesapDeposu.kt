/*
 * Keeps setup flags, the single firm row, user accounts, the recovery code and an audit log in the
 * Vt database. Most writes trim text fields, store them, then call gunluk, which records the entry
 * with the current Oturum user and ignores its own failures. User changes check for administrator
 * rights through Oturum, except during setup or recovery. Role, name and password changes also
 * update the VtAnahtari key wrappers. Password changes start yedekKilidi, which works on a daemon
 * thread and serializes through a lock on the class object.
 */
package dorlelin.hesap

import dorlelin.simdiIso
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import dorlelin.veri.VtAnahtari
import dorlelin.yedek.YedekDurumu
import dorlelin.yedek.YedekSunucu
import java.sql.ResultSet

/**
 * Firma bilgileri, kullanıcı/hesap kayıtları, kurtarma kodu ve günlük için
 * depo katmanı.
 */
class HesapDeposu(private val vt: Vt) {

    // ── Kurulum ──────────────────────────────────────────────────────────────

    fun kurulumYapildi(): Boolean = vt.ayar("kurulum") == "1"

    /**
     * Açılışta kullanıcı/şifre sorulsun mu? Ayar yoksa varsayılan açıktır.
     */
    fun girisSorulsun(): Boolean = vt.ayar("giris_sorulsun") != "0"

    /**
     * Writes "1" or "0". girisSorulsun treats every other value, including a missing setting, as
     * true.
     */
    fun girisSorulsunAyarla(evet: Boolean) {
        vt.ayarYaz("giris_sorulsun", if (evet) "1" else "0")
        gunluk(if (evet) "Açılışta kullanıcı sorulacak" else "Açılışta kullanıcı sorulmayacak")
    }

    // ── Firma ────────────────────────────────────────────────────────────────

    fun firma(): Firma {
        // Firm data always lives in row id 1. If that row does not exist, an empty Firma() is
        // returned instead of null. Columns are read by position, so the SELECT order must match
        // the Firma constructor order.
        return vt.sorgu(
            "SELECT ad, yetkili, tel, il, ilce, adres, vergi_dairesi, vergi_no, eposta, web, alt_yazi, logo " +
                "FROM firma WHERE id = 1"
        ) { r ->
            Firma(
                r.getString(1), r.getString(2), r.getString(3), r.getString(4),
                r.getString(5), r.getString(6), r.getString(7), r.getString(8),
                r.getString(9), r.getString(10), r.getString(11), r.getString(12),
            )
        }.firstOrNull() ?: Firma()
    }

    fun firmaKaydet(f: Firma) {
        // The upsert on id 1 keeps exactly one firm row. Text fields are trimmed, but the logo is
        // stored unchanged.
        vt.calistir(
            """INSERT INTO firma(id, ad, yetkili, tel, il, ilce, adres, vergi_dairesi, vergi_no, eposta, web, alt_yazi, logo)
               VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(id) DO UPDATE SET ad=excluded.ad, yetkili=excluded.yetkili, tel=excluded.tel, il=excluded.il, ilce=excluded.ilce,
               adres=excluded.adres, vergi_dairesi=excluded.vergi_dairesi, vergi_no=excluded.vergi_no, eposta=excluded.eposta,
               web=excluded.web, alt_yazi=excluded.alt_yazi, logo=excluded.logo""",
            f.ad.trim(), f.yetkili.trim(), f.tel.trim(), f.il.trim(), f.ilce.trim(),
            f.adres.trim(), f.vergiDairesi.trim(), f.vergiNo.trim(), f.eposta.trim(),
            f.web.trim(), f.altYazi.trim(), f.logo,
        )
        // The in-memory FirmaDurumu is refreshed only after the row has been written.
        FirmaDurumu.guncelle(f)
        gunluk("Firma bilgileri kaydedildi", f.ad.trim())
    }

    // ── Kullanıcılar ─────────────────────────────────────────────────────────

    private fun satir(r: ResultSet) = Kullanici(
        id = r.getLong("id"),
        ad = r.getString("ad"),
        kadi = r.getString("kadi"),
        rol = if (r.getString("rol") == Rol.PERSONEL.name) Rol.PERSONEL else Rol.YONETICI,
        sifre = r.getString("sifre"),
        izinler = r.getString("izinler").split(',')
            .mapNotNull { kod -> Izin.entries.firstOrNull { it.name == kod.trim() } }
            .toSet(),
        aktif = r.getInt("aktif") == 1,
        eklenme = r.getString("eklenme"),
        sonGiris = r.getString("son_giris"),
    )

    /**
     * Active users come first (aktif DESC), then users are grouped by the stored role text, then
     * sorted by name regardless of case.
     */
    fun kullanicilar(): List<Kullanici> =
        vt.sorgu("SELECT * FROM kullanici ORDER BY aktif DESC, rol, ad COLLATE NOCASE") { satir(it) }

    fun kullanici(id: Long): Kullanici? =
        vt.sorgu("SELECT * FROM kullanici WHERE id = ?", id) { satir(it) }.firstOrNull()

    /** [kurulum] true ise yönetici yetkisi denetlenmez. */
    fun ekle(k: Kullanici, kurulum: Boolean = false): Kullanici {
        if (!kurulum) Oturum.yoneticiOlmali()
        // vt.ekle returns the generated key, and the returned copy carries it. The k.sifre value
        // is written exactly as received.
        val id = vt.ekle(
            "INSERT INTO kullanici(ad, kadi, rol, sifre, izinler, aktif, eklenme, son_giris) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            k.ad.trim(), k.kadi.trim(), k.rol.name, k.sifre, izinMetni(k), k.aktif, k.eklenme, k.sonGiris,
        )
        gunluk("Kullanıcı eklendi", "${k.ad} (@${k.kadi}) · ${k.rol.ad}")
        return k.copy(id = id)
    }

    /** Yalnızca yönetici yapabilir. */
    fun guncelle(k: Kullanici) {
        Oturum.yoneticiOlmali()
        // The previous record is read before the UPDATE, so the old kadi can still be compared
        // afterwards.
        val eski = kullanici(k.id)
        vt.calistir(
            "UPDATE kullanici SET ad = ?, kadi = ?, rol = ?, izinler = ?, aktif = ? WHERE id = ?",
            k.ad.trim(), k.kadi.trim(), k.rol.name, izinMetni(k), k.aktif, k.id,
        )
        // Yöneticilikten çıkan, pasifleşen ya da kullanıcı adı değişen hesabın
        // anahtar sarmalayıcısı kaldırılır.
        if (eski != null && (!k.yonetici || !k.aktif || !eski.kadi.equals(k.kadi, ignoreCase = true))) {
            // A failure here is ignored, so the update is still logged.
            try {
                VtAnahtari.yoneticiKaldir(eski.kadi)
            } catch (_: Exception) {
            }
        }
        gunluk("Kullanıcı güncellendi", "${k.ad} (@${k.kadi}) · ${k.rol.ad}" + if (!k.aktif) " · pasif" else "")
        // Oturumdaki kimlik güncel kalsın (örn. kendi iznini alan kullanıcı).
        val oturum = Oturum.kullanici
        // Only the session's own user is reloaded, because another user's change must not replace
        // the session identity.
        if (oturum != null && oturum.id == k.id) Oturum.kullanici = kullanici(k.id)
    }

    /**
     * Şifreyi değiştirir. [kurtarmaIle] işaretliyse yetki denetimi yapılmaz.
     */
    fun sifreDegistir(k: Kullanici, yeni: String, kurtarmaIle: Boolean = false) {
        if (!kurtarmaIle) {
            val oturum = Oturum.kullanici
            // A logged-in user may change their own password. Changing someone else's password, or
            // any change with no session, requires administrator rights.
            if (oturum == null || oturum.id != k.id) Oturum.yoneticiOlmali()
        }
        // Sifre.kayit is applied to the new password before it is stored.
        vt.calistir("UPDATE kullanici SET sifre = ? WHERE id = ?", Sifre.kayit(yeni), k.id)
        gunluk(if (kurtarmaIle) "Şifre kurtarma koduyla yenilendi" else "Şifre değiştirildi",
            "${k.ad} (@${k.kadi})")
        // Güncel kayıt okunur ve yedek kilidi yeni şifreyle zorla yenilenir.
        kullanici(k.id)?.let { yedekKilidi(it, yeni, zorla = true) }
    }

    /**
     * Aktif bir yönetici için arka planda anahtar kutusunu yeni şifreyle
     * sarmalar, yedek sunucusuna erişimi kaydeder ve yedek sürümünü artırır.
     */
    fun yedekKilidi(k: Kullanici, sifre: String, zorla: Boolean = false) {
        // Only active administrators with a non-empty password continue; everyone else returns
        // before a thread starts. The firm phone is read on the calling thread.
        if (!k.yonetici || !k.aktif || sifre.isEmpty()) return
        val tel = firma().tel
        Thread {
            // Aynı anda çalışan çağrılar anahtar kutusunu birbirinin üzerine yazmasın.
            synchronized(HesapDeposu::class.java) {
                try {
                    // The key box is read inside the lock, so two threads never wrap from the same
                    // starting state.
                    val kutu = Klasor.anahtarYonetici
                    // Zorlanmadıkça, kutu bu şifreyle zaten açılıyorsa yeniden sarmalanmaz.
                    if (zorla || VtAnahtari.yoneticiAc(kutu, k.kadi, sifre) == null) {
                        VtAnahtari.yoneticiyeSarmala(k.kadi, sifre)
                    }
                } catch (_: Exception) {
                }
                // runCatching keeps a failure in erisimKaydet from stopping the version increment
                // that follows.
                runCatching { YedekSunucu.erisimKaydet(tel, k.kadi, sifre) }
                // Yedek durumunun sürümü artırılır.
                runCatching { YedekDurumu.surum = YedekDurumu.surum + 1 }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Son giriş zamanını kaydeder. */
    fun girisYapildi(k: Kullanici) {
        vt.calistir("UPDATE kullanici SET son_giris = ? WHERE id = ?", simdiIso(), k.id)
    }

    /**
     * For example, a PERSONEL user with two permissions is stored as the two enum names joined by
     * a comma. satir splits on commas, trims each part and drops names that are not in Izin, so
     * unknown codes disappear silently.
     */
    private fun izinMetni(k: Kullanici): String {
        // Yönetici tüm izinlere sahiptir; kayda da tamamı yazılır.
        val izinler = if (k.yonetici) Izin.entries.toSet() else k.izinler
        return izinler.joinToString(",") { it.name }
    }

    // ── Kurtarma kodu ────────────────────────────────────────────────────────

    fun kurtarmaKaydet(kod: String) {
        // The code is normalized with Sifre.kodSade before Sifre.kayit. kurtarmaDogru applies the
        // same normalization, so differently written forms of one code compare equal.
        // kurtarmayaSarmala receives kod as it was given.
        vt.ayarYaz("kurtarma", Sifre.kayit(Sifre.kodSade(kod)))
        // Veritabanı anahtarı kurtarma koduyla da sarmalanır; hata sessizce geçilir.
        try {
            VtAnahtari.kurtarmayaSarmala(kod)
        } catch (_: Exception) {
        }
        gunluk("Kurtarma kodu oluşturuldu")
    }

    /**
     * This only checks that a stored value exists; it does not validate it.
     */
    fun kurtarmaVar(): Boolean = vt.ayar("kurtarma") != null

    fun kurtarmaDogru(kod: String): Boolean {
        // If no recovery code has been saved, the answer is always false.
        val k = vt.ayar("kurtarma") ?: return false
        return Sifre.dogru(Sifre.kodSade(kod), k)
    }

    // ── Günlük ───────────────────────────────────────────────────────────────

    /** Günlüğe sessizce düşer — asıl işlemi asla bozmaz. */
    fun gunluk(islem: String, detay: String = "") {
        try {
            val kullanici = Oturum.kullanici
            // With no session user, for example during setup, kullanici_id is null and the name is
            // stored as an empty string.
            vt.calistir(
                "INSERT INTO gunluk(zaman, kullanici_id, kullanici, islem, detay) VALUES (?, ?, ?, ?, ?)",
                simdiIso(), kullanici?.id, kullanici?.ad ?: "", islem, detay,
            )
        } catch (_: Exception) {
        }
    }

    // ── Kurulum tamamlandı işareti ───────────────────────────────────────────

    fun kurulumuBitir() {
        // The value "1" is exactly what kurulumYapildi compares against.
        vt.ayarYaz("kurulum", "1")
        gunluk("İlk kurulum tamamlandı")
    }
}
