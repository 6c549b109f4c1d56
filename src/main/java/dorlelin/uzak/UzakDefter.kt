/*
 * Keeps a list of remote devices (a 9-digit code, a name and a favourite flag) as observable
 * Compose state, mirrored to a JSON file under Klasor.kok. yukle fills the list once. ekle,
 * adDegistir, favori and sil each change the list and then rewrite the whole file through kaydet.
 * durumYenile sends every listed code to the server through UzakHttp and stores the reported
 * online flags in cevrimici, separately from the saved records.
 */
package dorlelin.uzak

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import dorlelin.Json
import dorlelin.veri.Klasor
import java.io.File

/**
 * Kayıtlı cihazlar defteri. Kod + ad + favori, cihazda `uzak-defter.json`
 * dosyasında tutulur.
 * Çevrimiçi/çevrimdışı bilgisi sunucudan [durumYenile] ile sorulur.
 */
object UzakDefter {

    data class Kayit(val kod: String, val ad: String, val favori: Boolean)

    val kayitlar = mutableStateListOf<Kayit>()

    /** kod -> çevrimiçi mi (sunucunun en son söylediği) */
    val cevrimici = mutableStateMapOf<String, Boolean>()

    /**
     * Set before reading the file, so a missing or broken file is never retried and the list
     * simply stays as it is.
     */
    private var yuklendi = false

    private val dosya: File get() = File(Klasor.kok, "uzak-defter.json")

    fun yukle() {
        if (yuklendi) return
        yuklendi = true
        runCatching {
            // If the file is missing, reading it throws and runCatching swallows the error; if the
            // top level is not a list, the return leaves yukle with the current list untouched.
            val diz = Json.oku(dosya.readText()) as? List<*> ?: return
            kayitlar.clear()
            for (x in diz) {
                val m = x as? Map<*, *> ?: continue
                // Non-digit characters are dropped before the length check, so a stored
                // "123-456-789" loads as "123456789", while a code with only 8 digits is skipped.
                val kod = (m["kod"] as? String)?.filter { it.isDigit() } ?: continue
                if (kod.length != 9) continue
                // A missing name becomes empty, and favori is set only by a literal true;
                // duplicate codes are not merged.
                kayitlar.add(Kayit(kod, m["ad"] as? String ?: "", m["favori"] == true))
            }
        }
    }

    /**
     * Always rewrites the whole list; write errors are swallowed, so the in-memory list can be
     * ahead of the file.
     */
    private fun kaydet() {
        runCatching {
            val diz = kayitlar.map { mapOf("kod" to it.kod, "ad" to it.ad, "favori" to it.favori) }
            dosya.writeText(Json.yaz(diz))
        }
    }

    /** Favoriler üstte, sonra ada, sonra koda göre. */
    fun sirali(): List<Kayit> = kayitlar.sortedWith(
        compareBy({ !it.favori }, { it.ad.lowercase() }, { it.kod })
    )

    fun ekle(kod: String, ad: String) {
        yukle()
        // ekle calls yukle first so that a new code is not later lost when the file is loaded over
        // it; adDegistir, favori and sil do not load first.
        val i = kayitlar.indexOfFirst { it.kod == kod }
        if (i >= 0) {
            // Zaten kayıtlıysa: boş gelen ad mevcut adı EZMEZ; mevcut ad boşsa adı güncelle.
            if (ad.isNotBlank() && kayitlar[i].ad.isBlank())
                // For example, existing ("123456789", "") plus ekle with "Ofis" gives the name
                // "Ofis", but a later ekle with "Ev" keeps "Ofis".
                kayitlar[i] = kayitlar[i].copy(ad = ad)
        } else kayitlar.add(Kayit(kod, ad, false))
        kaydet()
    }

    fun adDegistir(kod: String, ad: String) {
        val i = kayitlar.indexOfFirst { it.kod == kod }
        if (i >= 0) {
            // Names longer than 40 characters are cut to the first 40; a blank name is accepted.
            kayitlar[i] = kayitlar[i].copy(ad = ad.take(40))
            kaydet()
        }
    }

    fun favori(kod: String) {
        val i = kayitlar.indexOfFirst { it.kod == kod }
        if (i >= 0) {
            // Each call flips the flag, so two calls leave the record as it was.
            kayitlar[i] = kayitlar[i].copy(favori = !kayitlar[i].favori)
            kaydet()
        }
    }

    /** Yalnız defterden kaldırır. */
    fun sil(kod: String) {
        kayitlar.removeAll { it.kod == kod }
        kaydet()
    }

    /** Defterdeki kodların çevrimiçi halini yeniler (hatada sessizce geçer). */
    fun durumYenile() {
        // A snapshot of the codes is taken, and only these codes are written into cevrimici.
        val kodlar = kayitlar.map { it.kod }
        if (kodlar.isEmpty()) return
        runCatching {
            val cevap = UzakHttp.istek(
                "POST", "/uzak/cevrimici",
                govde = jsonGovde("kodlar" to kodlar),
                saniye = 10,
            )
            // A reply that is not a JSON object leaves cevrimici unchanged, and network errors are
            // caught silently.
            val harita = Json.oku(cevap.metin) as? Map<*, *> ?: return
            // A code the reply leaves out, or one whose value is not exactly true, is marked
            // offline.
            for (k in kodlar) cevrimici[k] = harita[k] == true
        }
    }
}
