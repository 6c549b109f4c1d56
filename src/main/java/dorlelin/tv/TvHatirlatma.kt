/*
 * Finds a VLC executable and keeps per-profile reminders as a JSON list under one settings key.
 * Each change reads the list back, which drops expired entries, then edits it and writes the whole
 * list again, so any update also prunes old reminders. zamaniGelenler selects the reminders that
 * are due; for example, with bas=1000 and the default 60 seconds, a reminder is due from 940 until
 * bit.
 */
package dorlelin.tv

import dorlelin.Json
import dorlelin.jList
import dorlelin.jMap
import dorlelin.lng
import dorlelin.str
import java.io.File
import java.time.Instant

// ════════════════════════════════ VLC ════════════════════════════════

/**
 * VLC exe yolunu bul. Aday sırası:
 *  1) Program Files ortam değişkenleri (ProgramFiles / ProgramW6432 / x86) + C:\Program Files sabiti
 *  2) motorun kendi klasörü
 *  3) motorun indirme klasörü
 * İlk var olan dosya döner, hiçbiri yoksa null.
 */
fun vlcExeBul(): File? {
    val adaylar = mutableListOf<File>()
    listOf("ProgramFiles", "ProgramW6432", "ProgramFiles(x86)").forEach { ev ->
        System.getenv(ev)?.let { adaylar += File(it, "VideoLAN/VLC/vlc.exe") }
    }
    adaylar += File("C:/Program Files/VideoLAN/VLC/vlc.exe")
    // klasor may be null, in which case that candidate is skipped.
    VlcMotor.klasor?.let { adaylar += File(it, "vlc.exe") }
    adaylar += File(VlcMotor.indirmeKlasoru, "vlc.exe")
    return adaylar.firstOrNull { it.isFile }
}

// ════════════════════════════════ Hatırlatma ════════════════════════════════

/** Dosya adı temizliği (/\:*?"<>| → _), boşluk sıkıştırma, 60 kırpma. */
fun dosyaAdiTemizle(s: String): String {
    // Example: "a/b:  c" becomes "a_b_  c" and then "a_b_ c" once the whitespace is collapsed.
    val t = s.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .replace(Regex("\\s+"), " ").trim().take(60)
    // Input made only of whitespace, such as "   ", falls back to kayit; the trim runs before the
    // 60-character cut, so the cut text can still end in a space.
    return t.ifBlank { "kayit" }
}

/** iptv_<profil>_hatirlat — süresi geçenler ayıklanmış (bit>0 && bit<=simdi olanlar düşer). */
fun hatirlatmalar(d: AyarDeposu, profilId: String, simdi: Long = Instant.now().epochSecond): List<Hatirlatma> {
    val ham = d.oku("iptv_${profilId}_hatirlat")
    // Unparsable JSON is treated like a missing key and gives an empty list.
    val kok = ham?.let {
        try {
            Json.oku(it)
        } catch (e: Exception) {
            null
        }
    }
    // With simdi=1000, reminders with bit 0 or bit 1500 are kept and one with bit 1000 is dropped.
    return jList(kok).mapNotNull { ek ->
        val m = jMap(ek)
        // Entries without a start time are dropped; a missing end becomes 0, meaning open-ended.
        val bas = lng(m, "s") ?: return@mapNotNull null
        Hatirlatma(str(m, "k"), str(m, "ka"), str(m, "b"), bas, lng(m, "e") ?: 0L)
    }.filter { it.bit == 0L || it.bit > simdi }
        .sortedBy { it.bas }
}

/** Listeyi yaz. */
private fun hatirlatmaYaz(d: AyarDeposu, profilId: String, l: List<Hatirlatma>) {
    // These short keys must match the ones read back in hatirlatmalar.
    d.yaz("iptv_${profilId}_hatirlat", Json.yaz(l.map {
        mapOf("k" to it.kanalId, "ka" to it.kanalAd, "b" to it.baslik, "s" to it.bas, "e" to it.bit)
    }))
}

/** toggle: anahtar varsa sil, yoksa ekle → eklendiyse true. */
fun hatirlatmaDegistir(d: AyarDeposu, profilId: String, h: Hatirlatma): Boolean {
    val mevcut = hatirlatmalar(d, profilId).toMutableList()
    // Matching is by anahtar, so every entry sharing that key is removed together.
    val kaldiril = mevcut.any { it.anahtar == h.anahtar }
    if (kaldiril) mevcut.removeAll { it.anahtar == h.anahtar } else mevcut += h
    hatirlatmaYaz(d, profilId, mevcut)
    return !kaldiril
}

fun hatirlatmaSil(d: AyarDeposu, profilId: String, anahtar: String) {
    // The reread also prunes expired entries before the list is saved.
    hatirlatmaYaz(d, profilId, hatirlatmalar(d, profilId).filter { it.anahtar != anahtar })
}

/** Zamanı gelenler: simdi ∈ [bas-onceSn, bit) (bit 0 ise üst sınır yok). */
fun zamaniGelenler(l: List<Hatirlatma>, simdi: Long = Instant.now().epochSecond, onceSn: Long = 60): List<Hatirlatma> =
    l.filter { simdi >= it.bas - onceSn && (it.bit == 0L || simdi < it.bit) }
