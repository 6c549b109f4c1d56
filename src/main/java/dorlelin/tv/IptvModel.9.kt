/*
 * Holds the player-facing side of the model: audio and subtitle delay, a stream-information table,
 * a short channel banner and reminder handling. The delay setters and akisBilgisi talk to the
 * embedded vlcj player through bilesen, and the banner and delay messages go to osd; both may be
 * null, and each method then skips or reports that part. Reminders are read from depo for the
 * current profile into hatirlatmaListesi. zamanlayiciTik checks which are due, and it uses the
 * shared gosterilenHatirlatmalar set so each reminder fires once.
 */
package dorlelin.tv

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.Toolkit
import java.io.File
import java.util.Locale
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/*
 * This file shows one part of the class IptvModel. This part holds the
 * playback settings (audio and subtitle delay), the stream and on-screen
 * information, the reminder handling and the companion helpers.
 * Members of the class used here, declared in other parts:
 *   val profil: IptvProfil?
 *   val icerik: IptvIcerik?
 *   val epg: EpgVeri
 *   val numaralar: Map<String, Int>
 *   val tampon: Int
 *   val donanimCozme: Boolean
 *   val hatirlatmaOtoGecis: Boolean
 *   var hatirlatmaListesi: List<Hatirlatma>
 *   var hatirlatmaBildirimi: Hatirlatma?
 *   val simdiki: Oynatilan?
 *   var durum: String
 *   val konumMs: Long
 *   val sureMs: Long
 *   val cozunurluk: String
 *   var sesGecikme: Long
 *   var altyaziGecikme: Long
 *   val bitHizi: Int
 *   fun kanalOynat(k: Kanal)
 */

class IptvModel(private val depo: AyarDeposu, private val gosterilenHatirlatmalar: HashSet<String>, private val bilesen: EmbeddedMediaPlayerComponent? = null, private var osd: VideoOsd? = null) {

    fun sesGecikmeDegistir(degisimMs: Long) {
        // A change of 0 resets the delay; any other change is added and clamped, e.g. 4800 + 500
        // gives 5000. vlcj takes microseconds, so the ms value is multiplied by 1000. Player
        // errors are ignored, so the stored value and the message still update.
        sesGecikme = if (degisimMs == 0L) 0L else (sesGecikme + degisimMs).coerceIn(-5000L, 5000L)
        try { bilesen?.mediaPlayer()?.audio()?.setDelay(sesGecikme * 1000) } catch (_: Throwable) {}
        osd?.mesaj("Ses gecikmesi: $sesGecikme ms")
    }

    fun altyaziGecikmeDegistir(degisimMs: Long) {
        // Same scheme as the audio delay, with a wider range of ±10000 ms.
        altyaziGecikme = if (degisimMs == 0L) 0L else (altyaziGecikme + degisimMs).coerceIn(-10000L, 10000L)
        try { bilesen?.mediaPlayer()?.subpictures()?.setDelay(altyaziGecikme * 1000) } catch (_: Throwable) {}
        osd?.mesaj("Altyazı gecikmesi: $altyaziGecikme ms")
    }

    // Ekranda gösterilen akış bilgisi (oynatıcıdan okunur).
    fun akisBilgisi(): List<Pair<String, String>> {
        // With no player component, the table is only this single row.
        val mp = bilesen?.mediaPlayer() ?: return listOf("Durum" to "Oynatıcı yok")
        val l = mutableListOf<Pair<String, String>>()
        try {
            // Returning here also skips the hardware-decoding, buffer and format rows added after
            // the try.
            val info = mp.media().info() ?: return listOf("Durum" to "Oynatılan içerik yok")
            info.videoTracks().firstOrNull()?.let { v ->
                val codec = v.codecDescription()?.takeIf { it.isNotBlank() } ?: v.codecName()
                l.add("Görüntü" to listOf(codec, "${v.width()}×${v.height()}").joinToString(" · "))
                // Rate over base: 30000 / 1001 shows "29.97 fps". A zero base is skipped to avoid
                // dividing by zero.
                if (v.frameRateBase() > 0) l.add("Kare hızı" to String.format(Locale.US, "%.2f fps", v.frameRate().toDouble() / v.frameRateBase()))
            }
            info.audioTracks().firstOrNull()?.let { a ->
                val codec = a.codecDescription()?.takeIf { it.isNotBlank() } ?: a.codecName()
                l.add("Ses" to listOf(codec, "${a.channels()} kanal", "${a.rate()} Hz").joinToString(" · "))
            }
            info.statistics()?.let { s ->
                l.add("Akış hızı" to String.format(Locale.US, "%.2f Mbps", s.inputBitrate() * 8.0))
                // 1_048_576 is 2^20, so bytes are shown in MiB.
                l.add("Okunan veri" to String.format(Locale.US, "%.1f MB", s.inputBytesRead() / 1_048_576.0))
                l.add("Kayıp kare" to "${s.picturesLost()}  (gösterilen ${s.picturesDisplayed()})")
                if (s.demuxCorrupted() > 0) l.add("Bozuk paket" to "${s.demuxCorrupted()}")
            }
        } catch (_: Throwable) { l.add("Bilgi" to "Alınamadı") }
        l.add("Donanım çözme" to if (donanimCozme) "Açık" else "Kapalı")
        l.add("Tampon" to "$tampon ms")
        simdiki?.adres?.let { a ->
            l.add("Biçim" to when { a.substringBefore('?').endsWith(".m3u8") -> "HLS"; a.substringBefore('?').endsWith(".ts") -> "MPEG-TS"; else -> a.substringBefore('?').substringAfterLast('.', "?").uppercase() })
        }
        return l
    }

    // Geçici ekran afişi (OSD) — kanal bilgisi/EPG'yi kısa süre üstte gösterir.
    fun osdGoster(uzun: Boolean = false) {
        val o = simdiki ?: return
        val k = o.kanal
        // A number above 0 becomes a "7  "-style prefix. A missing or zero number gives no prefix.
        val numara = k?.let { numaralar[it.id]?.takeIf { n -> n > 0 }?.let { n -> "$n  " } }.orEmpty()
        val ust = numara + o.baslik
        val satirlar = mutableListOf<String>()
        // Arşiv oynatılmıyorsa kanalın şimdiki ve sonraki programı.
        if (k != null && o.arsiv == null) {
            val pr = epg.programlar(k)
            suankiProgram(pr)?.let { satirlar.add("Şimdi  ${saatYaz(it.bas)}–${saatYaz(it.bit)}  ${it.baslik}") }
            sonrakiProgram(pr)?.let { satirlar.add("Sonra  ${saatYaz(it.bas)}  ${it.baslik}") }
        }
        if (uzun) {
            // Blank parts are dropped, so bitHizi 0 leaves just the resolution. bitHizi 4500 adds
            // "4.5 Mbps".
            if (cozunurluk.isNotBlank()) satirlar.add(listOf(cozunurluk, if (bitHizi > 0) "${String.format(Locale.US, "%.1f", bitHizi / 1000.0)} Mbps" else "").filter { it.isNotBlank() }.joinToString("  ·  "))
            // The position line is shown only for seekable content whose duration is known.
            if (o.sarilabilir && sureMs > 0) satirlar.add("${sureYaz(konumMs)} / ${sureYaz(sureMs)}")
        }
        // The long form stays up 6000 ms and the short form 4000 ms.
        osd?.goster(ust, satirlar, if (uzun) 6000 else 4000)
    }

    // --- Hatırlatıcılar ---
    private fun hatirlatmalariYukle() {
        val yeni = profil?.let { dorlelin.tv.hatirlatmalar(depo, it.id) } ?: emptyList()
        // The list is assigned only when its contents differ, so an equal reload leaves the
        // current list object in place.
        if (yeni != hatirlatmaListesi) hatirlatmaListesi = yeni
    }
    /**
     * A reminder matches on channel id and program start time, not on title.
     */
    fun hatirlatildiMi(k: Kanal, p: EpgProgram): Boolean = hatirlatmaListesi.any { it.kanalId == k.id && it.bas == p.bas }
    fun hatirlatmaDegistir(k: Kanal, p: EpgProgram): String {
        // Without a profile nothing is stored and the message is empty.
        val pid = profil?.id ?: return ""
        val eklendi = dorlelin.tv.hatirlatmaDegistir(depo, pid, Hatirlatma(k.id, k.ad, p.baslik, p.bas, p.bit))
        hatirlatmalariYukle()
        return if (eklendi) "Hatırlatılacak: ${p.baslik} (${saatYaz(p.bas)})" else "Hatırlatma kaldırıldı"
    }
    fun hatirlatmaKaldir(h: Hatirlatma) {
        val pid = profil?.id ?: return
        dorlelin.tv.hatirlatmaSil(depo, pid, h.anahtar); hatirlatmalariYukle()
    }
    // Vakti gelen, henüz gösterilmemiş hatırlatmayı bildirir ya da kanalına geçer.
    fun zamanlayiciTik() {
        if (profil == null) return
        hatirlatmalariYukle()
        // Only the first due reminder not yet shown is handled per tick; others wait for later
        // ticks.
        val gelen = dorlelin.tv.zamaniGelenler(hatirlatmaListesi).firstOrNull { it.anahtar !in gosterilenHatirlatmalar }
        if (gelen != null) {
            // The key is recorded before acting, so a later tick never fires the same reminder
            // again, even if switching fails.
            gosterilenHatirlatmalar.add(gelen.anahtar)
            if (hatirlatmaOtoGecis) hatirlatmaKanalinaGec(gelen) else hatirlatmaBildirimi = gelen
            try { Toolkit.getDefaultToolkit().beep() } catch (_: Throwable) {}
        }
    }
    // Hatırlatmanın kanalına geçiş: kanal listede bulunur, oynatılır, hatırlatma silinir.
    fun hatirlatmaKanalinaGec(h: Hatirlatma) {
        hatirlatmaBildirimi = null
        val k = icerik?.kanallar?.firstOrNull { it.id == h.kanalId }
        // The reminder is removed only after a successful switch. Otherwise it stays and durum
        // explains whether the list is unloaded or lacks the channel.
        if (k != null) { kanalOynat(k); hatirlatmaKaldir(h) }
        else durum = if (icerik == null) "Liste henüz yüklenmedi: ${h.kanalAd} açılamadı" else "Kanal listede yok: ${h.kanalAd}"
    }

    companion object {
        var aktif: IptvModel? = null
        fun varsayilanKayitKlasoru(): File {
            val ev = File(System.getProperty("user.home") ?: ".")
            // Tries Videos, then Videolar under the home directory, then the home directory
            // itself. The returned folder is not created here.
            val videolar = File(ev, "Videos").takeIf { it.isDirectory } ?: File(ev, "Videolar").takeIf { it.isDirectory } ?: ev
            return File(videolar, "Ay Pro TV")
        }
        // Metinden güvenli dosya adı üretir.
        fun dosyaAdi(s: String): String = dorlelin.tv.dosyaAdiTemizle(s)
    }
}
