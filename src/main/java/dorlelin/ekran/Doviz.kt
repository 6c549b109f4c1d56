/*
 * Keeps the dollar and euro selling rates from the central bank's daily XML list in a persistent
 * "doviz_kur" setting, and derives a shop dollar rate with a markup of 0 to 5 percent.
 * guncelleGerekirse reads the cache through oku. Only when the cache is missing, malformed or
 * older than an hour does it call cek, which downloads the list and parses it with kurCek, and
 * then yaz stores the result. surum rises on every write or markup change so Compose readers
 * recompose.
 */
package dorlelin.ekran

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar
import java.net.HttpURLConnection
import java.net.URI

/** TCMB'den dolar/euro kurunu çeker, kalıcı önbellekler ve dükkân payını uygular. */
object Doviz {

    /**
     * zaman is the fetch time in epoch milliseconds, compared against the clock for the one-hour
     * freshness check.
     */
    data class Kur(val usd: Double, val eur: Double, val zaman: Long)

    /** Kur yazılınca ya da pay değişince artan sürüm sayacı. */
    var surum by mutableStateOf(0)
        private set
    fun payDegisti(pay: Int) {
        Depolar.vt.ayarYaz("doviz_pay", pay.coerceIn(0, 5).toString())
        surum++
    }

    /** Kur sayfasının sunucusu: ayar `doviz_sunucu` (ör. http://127.0.0.1:8700), yoksa TCMB. */
    private const val VARSAYILAN = "https://www.tcmb.gov.tr"
    private val adres: String
        get() = (try { Depolar.vt.ayar("doviz_sunucu") } catch (e: Exception) { null })
            ?.trimEnd('/')?.ifBlank { null } ?: VARSAYILAN

    /** Dolara bağlı fiyatlarda kabul edilecek dükkân kuru = piyasa + pay. */
    fun dukkanUsd(): Double? {
        val usd = oku()?.usd ?: return null
        val pay = try {
            // A missing, non-integer or unreadable markup counts as 0, and other values are
            // clamped into 0..5.
            Depolar.vt.ayar("doviz_pay")?.toIntOrNull()?.coerceIn(0, 5) ?: 0
        } catch (e: Exception) { 0 }
        // Example: a rate of 32.0 with markup 3 gives 32.0 × 1.03 = 32.96.
        return usd * (1 + pay / 100.0)
    }

    /** Kur yoksa ya da bir saatten eskiyse yeniden çekip önbelleğe yazar. */
    fun guncelleGerekirse() {
        val son = oku()
        if (son == null || System.currentTimeMillis() - son.zaman > 3_600_000L) {
            // The download runs on the caller's thread, and a failed fetch leaves the stale cached
            // rate in place.
            val taze = cek() ?: return
            yaz(taze)
        }
    }

    /** Önbellekteki son kur. */
    fun oku(): Kur? {
        val parca = try { Depolar.vt.ayar("doviz_kur")?.split(';') } catch (e: Exception) { null }
        // The stored string must be exactly "usd;eur;zaman", and any other shape or unparsable
        // part returns null, which forces a refetch.
        if (parca == null || parca.size != 3) return null
        val usd = parca[0].toDoubleOrNull() ?: return null
        val eur = parca[1].toDoubleOrNull() ?: return null
        val zaman = parca[2].toLongOrNull() ?: return null
        return Kur(usd, eur, zaman)
    }

    /** TCMB kur listesini indirip USD/EUR satış kurunu çıkarır. */
    fun cek(): Kur? {
        return try {
            val baglanti = URI("$adres/kurlar/today.xml").toURL().openConnection() as HttpURLConnection
            baglanti.connectTimeout = 8000
            baglanti.readTimeout = 8000
            baglanti.setRequestProperty("User-Agent", "Mozilla/5.0 DorleLinPortal")
            val xml = baglanti.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            baglanti.disconnect()
            // Both currencies must parse to positive values, otherwise nothing is returned or
            // cached.
            val usd = kurCek(xml, "USD") ?: return null
            val eur = kurCek(xml, "EUR") ?: return null
            if (usd <= 0 || eur <= 0) return null
            // The timestamp is the download moment, not the list's own date.
            Kur(usd, eur, System.currentTimeMillis())
        } catch (e: Exception) {
            null
        }
    }

    fun yaz(k: Kur) {
        try {
            Depolar.vt.ayarYaz("doviz_kur", "${k.usd};${k.eur};${k.zaman}")
        } catch (e: Exception) {
        }
        // surum rises even when the write failed.
        surum++
    }

    private fun kurCek(xml: String, kod: String): Double? {
        // The lazy match takes the first ForexSelling after the currency code and accepts only
        // digits and dots, so "32.5" gives 32.5.
        val d = Regex("Kod=\"$kod\"[\\s\\S]*?<ForexSelling>([\\d.]+)</ForexSelling>").find(xml)
        return d?.groupValues?.get(1)?.toDoubleOrNull()
    }
}
