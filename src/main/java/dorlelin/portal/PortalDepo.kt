/*
 * Stores the relay's events in portal_olay and reads the marketplace and chat from them. Listings
 * (kind 30402) keep only their newest version per author and d; private messages (kind 4) are kept
 * with the other party in karsi and their decrypted payload in duz; general-room notes (kind 1)
 * have karsi "genel". portal_okundu keeps, per other party ("genel" and "pazar" included), the time
 * up to which things were seen. surum changes with every write so that screens and badges reload.
 */
package dorlelin.portal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar

/** Röle olaylarının deposu: ilanlar, sohbetler, okunmamışlar. */
object PortalDepo {

    var surum by mutableStateOf(0)
        private set

    private val vt get() = Depolar.vt

    private fun simdi() = System.currentTimeMillis() / 1000

    /** Gelen ya da gönderilen olayı saklar; kimliği/imzası tutmayanı ve bilinmeyen türü atar. */
    fun kaydet(o: Olay) {
        if (!NostrKripto.dogrula(o)) return
        val ben = Kimlik.acik
        when (o.tur) {
            30402 -> {
                val d = o.etiket("d") ?: return
                // Aynı adresin daha yeni ya da aynı sürümü varsa eskisi yazılmaz.
                val son = vt.tekLong("SELECT max(zaman) FROM portal_olay WHERE tur = 30402 AND yazar = ? AND d = ?", o.yazar, d)
                if (son != null && son >= o.zaman) return
                vt.islem {
                    vt.calistir("DELETE FROM portal_olay WHERE tur = 30402 AND yazar = ? AND d = ?", o.yazar, d)
                    ekle(o, d, "", null)
                }
            }
            4 -> {
                val p = o.etiket("p") ?: return
                if (o.yazar != ben && p != ben) return
                val karsi = if (o.yazar == ben) p else o.yazar
                val duz = NostrKripto.sifreCoz(o.icerik, Kimlik.sohbetAnahtari(karsi))
                if (!ekle(o, "", karsi, duz)) return
                // Yalnız yeni gelen, okunmamış ve taze mesaj bildirilir (bağlanınca gelen eskiler değil).
                if (o.yazar != ben && o.zaman > okundu(karsi) && o.zaman > simdi() - 600 && Portal.gorunur(karsi))
                    Bildirim.ozelMesaj(karsi, Portal.ad(karsi), mesajYap(o.id, o.yazar, karsi, o.zaman, duz).metin)
            }
            1 -> if (!ekle(o, "", "genel", o.icerik)) return
            else -> return
        }
        surum++
    }

    private fun ekle(o: Olay, d: String, karsi: String, duz: String?): Boolean =
        vt.calistir(
            "INSERT OR IGNORE INTO portal_olay(id, tur, yazar, zaman, d, karsi, json, duz) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            o.id, o.tur, o.yazar, o.zaman, d, karsi, o.json(), duz,
        ) > 0

    /** Bu türün depodaki en yeni olay zamanı; yoksa null. */
    fun sonZaman(tur: Int): Long? = vt.tekLong("SELECT max(zaman) FROM portal_olay WHERE tur = ?", tur)

    /** Üye listesi ya da gizlenenler değişti: ekranlar yeniden okusun. */
    fun tazele() { surum++ }

    // ── ilanlar ─────────────────────────────────────────────

    private fun ilanYap(o: Olay): Ilan? {
        val durum = o.etiket("status") ?: "active"
        if (durum == "deleted") return null
        return Ilan(
            id = o.id, yazar = o.yazar, d = o.etiket("d") ?: return null, zaman = o.zaman,
            tur = IlanTuru.bul(o.etiket("dorlelin_tur")), baslik = o.etiket("title") ?: "",
            aciklama = o.icerik,
            fiyat = ((o.etiket("price")?.toDoubleOrNull() ?: 0.0) * 100).toLong(),
            il = o.etiket("dorlelin_il") ?: "", ilce = o.etiket("dorlelin_ilce") ?: "",
            fotolar = o.etiketTum("image").mapNotNull { it.getOrNull(1) },
            satildi = durum == "sold", kaynak = o.etiket("dorlelin_kaynak") ?: "",
        )
    }

    /** "30402:yazar:d" adresindeki ilan; kaldırılmış ya da yoksa null. */
    fun ilan(adres: String): Ilan? {
        val p = adres.split(":", limit = 3)
        if (p.size < 3) return null
        return vt.tekMetin("SELECT json FROM portal_olay WHERE tur = 30402 AND yazar = ? AND d = ?", p[1], p[2])
            ?.let { Olay.cozMetin(it) }?.let { ilanYap(it) }
    }

    /** Görünen ilanlar, en yenisi önce: kaldırılanlar, gizlenenler ve üye olmayanlarınki hariç. */
    fun ilanlar(): List<Ilan> =
        vt.sorgu("SELECT json FROM portal_olay WHERE tur = 30402 ORDER BY zaman DESC") { it.getString(1) }
            .mapNotNull { Olay.cozMetin(it)?.let { o -> ilanYap(o) } }
            .filter { Portal.gorunur(it.yazar) && !Portal.gizlenmis(it.adres) }

    /** Pazara son bakıştan beri başka dükkânlarca verilen ilan sayısı. */
    fun yeniIlanSayisi(): Int {
        val son = okundu("pazar")
        return ilanlar().count { !it.benim && !it.satildi && it.zaman > son }
    }

    fun pazaraBakildi() = okunduYap("pazar")

    // ── mesajlar ────────────────────────────────────────────

    private fun mesajYap(id: String, yazar: String, karsi: String, zaman: Long, duz: String?): Mesaj {
        val m = if (karsi == "genel") null else try { MiniJson.coz(duz ?: "").harita() } catch (_: Exception) { null }
        val metin = if (karsi == "genel") duz ?: "" else m?.get("m").metinMi() ?: duz ?: "(mesaj çözülemedi)"
        return Mesaj(id, yazar, karsi, zaman, metin, m?.get("ilan").metinMi(), m?.get("ib").metinMi())
    }

    /** [karsi] ile özel mesajlar ya da "genel" oda, eskisi önce. Gizlenenler ve üye olmayanlar hariç. */
    fun mesajlar(karsi: String): List<Mesaj> =
        vt.sorgu("SELECT id, yazar, karsi, zaman, duz FROM portal_olay WHERE karsi = ? AND tur IN (1, 4) ORDER BY zaman, id", karsi) {
            mesajYap(it.getString(1), it.getString(2), it.getString(3), it.getLong(4), it.getString(5))
        }.filter { !Portal.gizlenmis(it.id) && Portal.gorunur(it.yazar) }

    /** Özel sohbetler, son mesajı en yeni olan önce. */
    fun sohbetler(): List<SohbetOzeti> =
        vt.sorgu("SELECT DISTINCT karsi FROM portal_olay WHERE tur = 4") { it.getString(1) }
            .filter { Portal.gorunur(it) }
            .mapNotNull { k -> mesajlar(k).lastOrNull()?.let { SohbetOzeti(k, it, okunmamis(k)) } }
            .sortedByDescending { it.son.zaman }

    private fun okundu(karsi: String): Long =
        vt.tekLong("SELECT zaman FROM portal_okundu WHERE karsi = ?", karsi) ?: 0L

    /** [karsi]'dan (ya da genel odadan) gelen, okunmamış mesaj sayısı. */
    fun okunmamis(karsi: String): Int = (vt.tekLong(
        "SELECT count(*) FROM portal_olay WHERE karsi = ? AND tur IN (1, 4) AND yazar <> ? AND zaman > ?",
        karsi, Kimlik.acik, okundu(karsi),
    ) ?: 0L).toInt()

    /** Bütün özel sohbetlerdeki okunmamış mesajlar. */
    fun okunmamisToplam(): Int =
        vt.sorgu("SELECT DISTINCT karsi FROM portal_olay WHERE tur = 4") { it.getString(1) }
            .filter { Portal.gorunur(it) }.sumOf { okunmamis(it) }

    /** [karsi] sohbetini (ya da "genel", "pazar") şimdiye kadar okunmuş say. */
    fun okunduYap(karsi: String) {
        vt.calistir(
            "INSERT INTO portal_okundu(karsi, zaman) VALUES (?, ?) ON CONFLICT(karsi) DO UPDATE SET zaman = excluded.zaman",
            karsi, simdi(),
        )
        surum++
    }
}
