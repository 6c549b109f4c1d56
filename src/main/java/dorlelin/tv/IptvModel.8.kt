/*
 * Drives an embedded media player for the IPTV screen: channel changes by number or step, pause,
 * seeking, volume, tracks, subtitles, aspect ratio, speed, snapshots and saved settings. A seek
 * stores a pending target (sarmaHedefi). gecerliKonum and konumTakip report that target until the
 * player reaches it, and a watchdog (bekciHedef/bekciBitis) guards long seeks. konumTakip compares
 * each player reading with the target and the last trusted position. If playback falls back to the
 * start, it reopens at the saved spot through kaldigiYerdenAc, up to a per-window count, then
 * marks seeking unsupported. Player calls are wrapped in try/catch so that player errors only
 * leave state unchanged or set a status message.
 */
package dorlelin.tv

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

class IptvModel(
    private val ayar: IptvAyarlar,
    private val bilesen: EmbeddedMediaPlayerComponent?
) {

    /**
     * Channels that kanalDegistir steps through; when empty, stepping does nothing.
     */
    private var gorunenKanallar: List<Kanal> = emptyList()

    /** Video üstü bilgi katmanı. */
    private var osd: VideoOsd? = null

    /** Süzgeçler oynatıcıya uygulandı mı? Ayarlar kaydedilince sıfırlanır. */
    private var filtreUygulandi = false
    /** Ses seviyesinin son değiştirildiği an (ms). */
    private var sesKaydedilecek = 0L
    /**
     * Son güvenilir oynatma konumu. Oynatıcı geçici olarak konum okuyamazsa
     * [konumMs] bununla doldurulur.
     */
    @Volatile private var guvenilirKonum = 0L
    /**
     * Son sarma hedefi ile zamanı. Hedefe varılana ya da [sarmaGecerlilik]
     * dolana dek konum olarak hedef gösterilir. -1: bekleyen hedef yok.
     */
    private var sarmaHedefi = -1L
    /**
     * Wall-clock time (ms) when the target was set; gecerliKonum and konumTakip compare it with
     * sarmaGecerlilik to decide whether the target is still pending.
     */
    private var sarmaZamani = 0L
    /** Sarma hedefinin geçerli sayıldığı süre (ms). */
    private var sarmaGecerlilik = 6000L

    /**
     * Bekçi: uzun bir sarmadan kısa süre sonra yayın başa düşerse dönülecek
     * hedef ve bekçinin bitiş anı (0: bekçi kapalı).
     */
    private var bekciHedef = 0L
    private var bekciBitis = 0L
    /**
     * Kaldığı yerden yeniden açma sayısı ve sayım penceresinin başlangıcı;
     * sonsuz yeniden açma döngüsüne girmemek için sınırlanır.
     */
    private var kurtarmaSayisi = 0
    /**
     * Reset to the current time by kurtarmaHakkiVar once more than 120 s have passed since it was
     * last set.
     */
    private var kurtarmaPencere = 0L

    /**
     * Kanal numarasına git (kumanda rakamı). Numara [numaralar] eşlemesinden
     * bulunur. Erişilemez ya da olmayan numarada bir şey yapmaz.
     */
    fun numarayaGit(n: Int): Boolean {
        val ic = icerik ?: return false
        // Reverse lookup: the first key whose value equals n wins if several channels share a
        // number.
        val kimlik = numaralar.entries.firstOrNull { it.value == n }?.key ?: return false
        val kanal = ic.kanallar.firstOrNull { it.id == kimlik } ?: return false
        if (!kanalErisilebilir(kanal)) return false
        kanalOynat(kanal)
        return true
    }

    /** Oynatmayı duraklat ya da sürdür; oynatıcı durmuşsa yeniden aç. */
    fun duraklat() {
        val mp = bilesen?.mediaPlayer() ?: return
        val o = simdiki ?: return
        try {
            // Order matters: playing pauses and paused resumes. Otherwise the player is stopped;
            // it reopens at the current position if seekable and past 5 s, else starts from 0. For
            // example, a position of 3000 ms restarts from the beginning.
            when {
                mp.status().isPlaying -> mp.controls().setPause(true)
                mp.status().state() == OynaticiDurumu.PAUSED -> mp.controls().setPause(false)
                // Durmuş yayın: sarılabiliyorsa kaldığı yerden yeniden aç.
                o.sarilabilir && gecerliKonum() > 5_000 -> kaldigiYerdenAc(o, mp, gecerliKonum(), null)
                else -> baslat(o, 0, mp)
            }
        } catch (t: Throwable) { /* VLC hata verirse uygulama düşmesin */ }
    }

    /** Sarılabilir yayında göreli atlama (pozitif ileri, negatif geri). */
    fun sar(ms: Long) {
        // Builds on gecerliKonum, so quick repeated presses stack on the pending target: two +10 s
        // presses from 50 s aim at 70 s, not 60 s.
        if (simdiki?.sarilabilir == true) konumaGit(gecerliKonum() + ms)
    }

    /** Sarılabilir yayında mutlak konuma git. */
    fun konumaGit(ms: Long) {
        val mp = bilesen?.mediaPlayer() ?: return
        val o = simdiki ?: return
        if (!o.sarilabilir) return
        if (sarmaDesteklenmiyor) {
            durum = "Bu içerikte sunucu ileri/geri sarmayı desteklemiyor"
            osd?.mesaj(durum)
            return
        }
        // Clamp to [0, sureMs − 3000]: with sureMs 100000, a request of 99000 becomes 97000; when
        // the length is unknown (0), only the lower bound applies.
        var hedef = ms.coerceAtLeast(0)
        if (sureMs > 0) hedef = hedef.coerceAtMost((sureMs - 3_000).coerceAtLeast(0))
        val simdi = System.currentTimeMillis()
        sarmaHedefi = hedef
        sarmaZamani = simdi
        // Reset to 6 s because kaldigiYerdenAc may have widened it to 15 s.
        sarmaGecerlilik = 6_000L
        // Bekçi: 60 sn üstüne sarıldıysa 15 sn boyunca başa dönüşe karşı koru.
        bekciHedef = hedef
        // Seeking to 120000 arms the watchdog until now + 15 s; a 40000 target leaves it off (0).
        bekciBitis = if (hedef > 60_000L) simdi + 15_000L else 0L
        konumMs = hedef  // ilerleme çubuğu hemen tepki versin
        try {
            val durumu = mp.status().state()
            // Aranamayan ya da oynamayan oynatıcıda hedeften yeniden aç.
            val aranabilir = try { mp.status().isSeekable } catch (t: Throwable) { true }
            val oynuyorVeyaDuraklamis = durumu == OynaticiDurumu.PLAYING ||
                durumu == OynaticiDurumu.PAUSED || durumu == OynaticiDurumu.BUFFERING
            if (aranabilir && oynuyorVeyaDuraklamis) {
                mp.controls().setTime(hedef)
            } else {
                // A stopped or non-seekable player cannot jump in place, so the stream is reopened
                // at the target instead.
                kaldigiYerdenAc(o, mp, hedef, null)
            }
        } catch (t: Throwable) { /* VLC sarmada hata verirse çökme, atla */ }
    }

    /** Geçerli konum: süresi dolmamış bir sarma hedefi varsa o, yoksa son
     *  güvenilir okuma. */
    private fun gecerliKonum(): Long =
        if (sarmaHedefi >= 0 && System.currentTimeMillis() - sarmaZamani < sarmaGecerlilik) {
            sarmaHedefi
        } else {
            guvenilirKonum
        }

    /** Kaldığı yerden yeniden açma hakkı kaldı mı? */
    private fun kurtarmaHakkiVar(): Boolean {
        val simdi = System.currentTimeMillis()
        // Counts reset after a 120 s window: a reopen at t=0 and another at t=130 s each start
        // with a zero count.
        if (simdi - kurtarmaPencere > 120_000L) {  // 120 sn = 2 dk pencere; 3 hak/pencere
            kurtarmaPencere = simdi
            kurtarmaSayisi = 0
        }
        return kurtarmaSayisi < 3
    }

    /**
     * Oynatmayı belli bir konumdan yeniden açar. [mesaj] verilmişse durumda
     * ve OSD'de gösterilir (null: sessizce aç).
     */
    private fun kaldigiYerdenAc(o: Oynatilan, mp: MediaPlayer, konumMs: Long, mesaj: String?) {
        // Counted before reopening, so reopens from duraklat, konumaGit and konumTakip all draw on
        // the same window budget.
        kurtarmaSayisi++  // Üst tavan sayacı: döngü güvenlik filesi
        val simdi = System.currentTimeMillis()
        sarmaHedefi = konumMs
        sarmaZamani = simdi
        sarmaGecerlilik = 15_000L  // yeniden açmada pencere daha geniş
        bekciHedef = konumMs
        // Reopening gives the watchdog 25 s instead of 15 s, and only for positions beyond 60 s.
        bekciBitis = if (konumMs > 60_000L) simdi + 25_000L else 0L  // 25 sn
        this.konumMs = konumMs
        if (mesaj != null) { durum = mesaj; osd?.mesaj(mesaj) }
        baslat(o, konumMs, mp)
    }

    /**
     * Oynatma konumunu izler: sarma hedefine varılmasını bekler, yayının
     * beklenmedik biçimde başa dönmesini yakalayıp kaldığı yerden yeniden
     * açar; haklar tükenince sarmayı desteklenmiyor sayar.
     */
    private fun konumTakip(o: Oynatilan, mp: MediaPlayer) {
        // Raw player readings; a positive length also refreshes sureMs for seek clamping.
        val t = mp.status().time()
        val l = mp.status().length()
        if (l > 0) sureMs = l
        val simdi = System.currentTimeMillis()
        val hedefBekleniyor = sarmaHedefi >= 0 && simdi - sarmaZamani < sarmaGecerlilik
        if (hedefBekleniyor) {
            // Within 8 s counts as arrived: with a target of 120000 ms, a reading of 115000 is
            // accepted and becomes the trusted position.
            if (t > 0 && abs(t - sarmaHedefi) < 8_000L) {
                guvenilirKonum = t
                sarmaHedefi = -1L  // hedefe varıldı; artık VLC'ye güven
            }
            // Hedefe varılana dek UI hedefi göstersin.
            konumMs = if (sarmaHedefi >= 0) sarmaHedefi else t
            return
        }
        // The target has expired or was already reached, so it is cleared and readings are used
        // directly.
        sarmaHedefi = -1L
        // Only a positive reading while playing is trusted; a zero or idle reading falls through
        // and keeps the last trusted position.
        if (t > 0 && oynuyor) {
            // (1) Bekçi: sarmadan kısa süre sonra yayın başa düştü.
            val bekciDustu = simdi < bekciBitis && t < bekciHedef - 30_000L && t < 20_000L
            // (2) Ansızın başa dönüş: izlenirken konum birden başa düştü.
            val ansizinBasa = guvenilirKonum > 60_000L && t < 15_000L && guvenilirKonum - t > 45_000L
            // Watchdog example: target 120000 ms, reading 5000 ms within its window: 5000 < 90000
            // and < 20000. Sudden-reset example: trusted 300000 ms, reading 10000 ms: above 60 s,
            // below 15 s, gap over 45 s.
            if (bekciDustu || ansizinBasa) {
                val hedef = if (bekciDustu) bekciHedef else guvenilirKonum
                // Besides the window check, this path requires fewer than two reopens counted in
                // the window, so the monitor triggers at most two automatic reopens per window.
                if (kurtarmaHakkiVar() && kurtarmaSayisi < 2) {   // en fazla iki kurtarma
                    kaldigiYerdenAc(o, mp, hedef, "Yayın başa döndü, " +
                        "${sureYaz(hedef)}'den devam ediliyor…")
                    return
                }
                // Hak kalmadı: sarmayı desteklenmiyor say, bekçiyi kapat;
                // yayın bulunduğu yerden oynasın.
                sarmaDesteklenmiyor = true
                // Disabling the watchdog and then trusting t lets the stream keep playing from
                // where it fell instead of retrying.
                bekciBitis = 0L
                durum = "Sunucu bu içerikte ileri/geri sarmayı desteklemiyor; baştan oynatılıyor"
                osd?.mesaj(durum)
            }
            // Expires the watchdog once its end time passes, so later falls to the start are
            // judged only by the sudden-reset rule.
            if (simdi >= bekciBitis) bekciBitis = 0L  // bekçi süresi doldu
            guvenilirKonum = t
            konumMs = t
            return
        }
        // Oynamıyor ya da konum okunamadı: son güvenilir konumu göster.
        konumMs = guvenilirKonum
    }

    fun sesAyarla(v: Int) {
        // Volume is clamped to 0–100; raising it above 0 while muted also unmutes.
        ses = v.coerceIn(0, 100)
        if (sessiz && ses > 0) sesiKapat(kapat = false)
        try { bilesen?.mediaPlayer()?.audio()?.setVolume(ses) } catch (t: Throwable) {}
        // Records when the volume last changed.
        sesKaydedilecek = System.currentTimeMillis()
    }

    /** Sessize al; açıkken tekrar aç. */
    fun sesiKapat(kapat: Boolean = !sessiz) {
        sessiz = kapat
        try { bilesen?.mediaPlayer()?.audio()?.setMute(kapat) } catch (t: Throwable) {}
    }

    fun oranSec(o: String) {
        oran = o
        // The choice is persisted under "oran" before being applied to the player.
        ayar.metinYaz("oran", o)
        oranUygula()
    }

    /**
     * "Otomatik" is passed as null so the player picks the ratio from the video itself.
     */
    private fun oranUygula() {
        // "Otomatik" için null ver → VLC oranı videoya göre kendi seçsin.
        try { bilesen?.mediaPlayer()?.video()?.setAspectRatio(if (oran == "Otomatik") null else oran) } catch (t: Throwable) {}
    }

    fun kanalDegistir(adim: Int) {
        val liste = gorunenKanallar
        if (liste.isEmpty()) return
        val i = liste.indexOfFirst { it.id == simdiki?.kanal?.id }
        // Wraps in both directions: with 5 channels at index 0 and a step of −1, ((−1 % 5) + 5) %
        // 5 = 4. When the current channel is not in the list, a forward step starts at the first
        // channel and a backward step at the last.
        val yeni = if (i < 0) { if (adim > 0) 0 else liste.lastIndex } else ((i + adim) % liste.size + liste.size) % liste.size
        kanalOynat(liste[yeni])
    }

    /** Bir önceki kanala dön. */
    fun oncekiKanalaDon() { oncekiKanal?.let { kanalOynat(it) } }

    /** Çalınan yayının ekran görüntüsünü kayıt klasörüne kaydet. */
    fun ekranGoruntusu() {
        val o = simdiki ?: return
        val mp = bilesen?.mediaPlayer() ?: return
        kayitKlasoru.mkdirs()
        // File name is the title passed through dosyaAdi plus a yyyy-MM-dd_HH-mm-ss timestamp,
        // saved as PNG in kayitKlasoru, which is created first if absent.
        val dosya = File(kayitKlasoru, "${dosyaAdi(o.baslik)}_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))}.png")
        durum = try {
            if (mp.snapshots().save(dosya)) "Ekran görüntüsü kaydedildi: ${dosya.name}" else "Ekran görüntüsü alınamadı"
        } catch (t: Throwable) { "Ekran görüntüsü alınamadı" }
    }

    fun uykuKur(dakika: Int?) {
        // null cancels the timer; otherwise the end time is now plus the given minutes, e.g. 30 →
        // now + 1800000 ms.
        uykuBitis = dakika?.let { System.currentTimeMillis() + it * 60_000L }
    }

    /**
     * Flags are stored as 1/0 numbers, the folder as an absolute path.
     */
    fun ayarKaydet() {
        ayar.sayiYaz("harici_vlc", if (hariciVlc) 1 else 0)
        ayar.sayiYaz("tampon", tampon)
        ayar.sayiYaz("oto_sonraki", if (otomatikSonraki) 1 else 0)
        ayar.sayiYaz("son_kanal_ac", if (acilistaSonKanal) 1 else 0)
        ayar.metinYaz("kayit_klasoru", kayitKlasoru.absolutePath)
        ayar.sayiYaz("deinterlace", if (deinterlace) 1 else 0)
        ayar.sayiYaz("donanim_cozme", if (donanimCozme) 1 else 0)
        ayar.sayiYaz("hatirlat_oto", if (hatirlatmaOtoGecis) 1 else 0)
        // Clearing this flag makes the filters get applied to the player again.
        filtreUygulandi = false  // süzgeçler yeniden uygulansın
    }

    /**
     * Pairs of track id and description; empty when there is no player or the query fails.
     */
    fun sesParcalari(): List<Pair<Int, String>> = try {
        bilesen?.mediaPlayer()?.audio()?.trackDescriptions()?.map { it.id() to it.description() } ?: emptyList()
    } catch (t: Throwable) { emptyList() }

    /**
     * −1 when there is no player or the query fails.
     */
    fun sesParcasi(): Int = try {
        bilesen?.mediaPlayer()?.audio()?.track() ?: -1
    } catch (t: Throwable) { -1 }

    fun sesParcasiSec(id: Int) {
        try { bilesen?.mediaPlayer()?.audio()?.setTrack(id) } catch (t: Throwable) {}
    }

    fun altyazilar(): List<Pair<Int, String>> = try {
        bilesen?.mediaPlayer()?.subpictures()?.trackDescriptions()?.map { it.id() to it.description() } ?: emptyList()
    } catch (t: Throwable) { emptyList() }

    fun altyazi(): Int = try {
        bilesen?.mediaPlayer()?.subpictures()?.track() ?: -1
    } catch (t: Throwable) { -1 }

    fun altyaziSec(id: Int) {
        try { bilesen?.mediaPlayer()?.subpictures()?.setTrack(id) } catch (t: Throwable) {}
    }

    /**
     * A failure here only sets the status message.
     */
    fun altyaziDosyasi(f: File) {
        try {
            bilesen?.mediaPlayer()?.subpictures()?.setSubTitleFile(f.absolutePath)
        } catch (t: Throwable) { durum = "Altyazı eklenemedi" }
    }

    fun hizAyarla(r: Float) {
        hiz = r
        try { bilesen?.mediaPlayer()?.controls()?.setRate(r) } catch (t: Throwable) {}
        // A rate of 1 is shown as "normal"; other rates as e.g. "1.5x".
        osd?.mesaj("Hız: " + if (r == 1f) "normal" else "${r}x")
    }
}
