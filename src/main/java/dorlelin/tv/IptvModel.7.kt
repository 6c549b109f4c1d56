/*
 * Starts live channels, archived programmes, films and series episodes, either in the embedded VLC
 * player or, when no embedded player is available, in an external VLC process. Every entry point
 * builds an Oynatilan and passes it to oynat, which saves the outgoing item's resume point, resets
 * per-video state and hands option strings to baslat. The UI polls durumuGuncelle repeatedly; it
 * applies filters once video appears, writes pending volume, follows position and reads bitrate.
 * hataGeldi and bitti choose between reconnecting a live stream, resuming seekable content from
 * guvenilirKonum, or marking the item watched and moving to the next episode. durdur saves the
 * position and tears everything down.
 */
package dorlelin.tv

import javax.swing.JFrame
import kotlin.math.max
import uk.co.caprica.vlcj.player.base.DeinterlaceMode
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// This file shows part 6 of 8 of the class IptvModel. It covers opening and
// playing content (live, archive, film, episode), restarting after errors,
// resuming from the last position, tracking playback state, and stopping.
// Members used here but declared in other parts:
//   val profil: IptvProfil?
//   val icerik: IptvIcerik?
//   var sonlar: List<String>
//   var gizli: Set<String>
//   val tampon: Int
//   val otomatikSonraki: Boolean
//   val deinterlace: Boolean
//   val donanimCozme: Boolean
//   var videoAcik: Boolean
//   var videoTamEkran: Boolean
//   val hariciVlc: Boolean
//   var simdiki: Oynatilan?
//   var oncekiKanal: Kanal?
//   var durum: String
//   var oynuyor: Boolean
//   var konumMs: Long
//   var sureMs: Long
//   val ses: Int
//   val sessiz: Boolean
//   var cozunurluk: String
//   var yenidenDeneme: Int
//   var hiz: Float
//   var sesGecikme: Long
//   var altyaziGecikme: Long
//   var bitHizi: Int
//   var sarmaDesteklenmiyor: Boolean (private set)
//   val xtream: XtreamIstemci
//   private fun pencereKonumuKaydet()
//   fun videoGoster(one: Boolean)
//   private fun hariciBaslat(o: Oynatilan, baslangicMs: Long): String
//   private fun gecerliKonum(): Long
//   private fun kurtarmaHakkiVar(): Boolean
//   private fun kaldigiYerdenAc(o: Oynatilan, mp: MediaPlayer, konumMs: Long, mesaj: String)
//   private fun konumTakip(o: Oynatilan, mp: MediaPlayer)
//   private fun oranUygula()
//   fun osdGoster(z: Boolean = false)
class IptvModel(private val ayar: IptvAyarlar, private val pencere: JFrame?, private val bilesen: EmbeddedMediaPlayerComponent?) {

    // Yeniden bağlanma
    @Volatile private var oynamaBaslangic = 0L

    /**
     * Reset to false on every open, so durumuGuncelle applies deinterlace and rate only once: when
     * playback is running and the first nonzero video width shows up.
     */
    private var filtreUygulandi = false
    // Ses ayarı hemen yazılmaz; işaret konur, durumuGuncelle'de 1 sn sonra yazılır.
    private var sesKaydedilecek = 0L

    // Kaldığı Yerden Devam Et — sarılabilir içerikte konumu biz de tutarız
    @Volatile private var guvenilirKonum = 0L
    /**
     * A target is set only above 1000 ms, so a start at 800 ms leaves it at -1 and opens from the
     * beginning.
     */
    private var sarmaHedefi = -1L      // açılışta sarılacak konum; yoksa -1
    private var sarmaZamani = 0L        // sarma hedefinin konduğu an
    private var sarmaGecerlilik = 0L    // sarma hedefinin geçerli kaldığı süre
    private var bekciHedef = 0L         // bekçinin beklediği konum
    private var bekciBitis = 0L         // bekçinin çalışacağı son an; 0 ise kapalı
    private var kurtarmaSayisi = 0      // video başına kurtarma sayısı

    /**
     * durumuGuncelle clears this once the process is no longer alive, and durdur destroys it.
     */
    private var hariciSurec: Process? = null

    /**
     * Does nothing without a profile; after writing, gizli is reloaded from storage so it matches
     * what was saved.
     */
    fun gizle(tur: IcerikTuru, grup: String, gizle: Boolean) { val p = profil ?: return; ayar.grupGizle(p.id, grupAnahtari(tur, grup), gizle); gizli = ayar.gizliGruplar(p.id) }

    /**
     * Live channels always start at 0 and carry their Kanal, which oynat needs to update the watch
     * history.
     */
    fun kanalOynat(k: Kanal) { oynat(Oynatilan(IcerikTuru.CANLI, k.id, k.ad, k.adres, k.secenekler, k)) }

    fun arsivOynat(k: Kanal, prg: EpgProgram) {
        val xt = xtream; val ic = icerik
        // Sunucunun saat dilimi; bilinmiyorsa boş
        val sdilim = ic?.hesap?.sunucuSaatDilimi ?: ""
        // When no archive address can be built, only durum changes; whatever is playing keeps
        // playing.
        val adres = arsivAdresi(k, prg, xt, sdilim) ?: run { durum = "Bu program için arşiv yok"; return }
        oynat(Oynatilan(IcerikTuru.CANLI, k.id, "${k.ad} · ${prg.baslik} (arşiv)", adres, k.secenekler, k, prg))
    }

    fun filmOynat(f: Film, bastan: Boolean) {
        // Uses the profile's saved resume position; with bastan, no profile or no record it is 0,
        // and oynat then sets no seek target.
        val sureMs0 = if (bastan) 0L else profil?.let { ayar.devam(it.id, f.id)?.konumMs } ?: 0L
        oynat(Oynatilan(IcerikTuru.FILM, f.id, f.ad, f.adres, f.secenekler), sureMs0)
    }

    fun bolumOynat(d: Dizi, b: Bolum, bolumler: List<Bolum>, bastan: Boolean) {
        val sureMs0 = if (bastan) 0L else profil?.let { ayar.devam(it.id, b.id)?.konumMs } ?: 0L
        // Season 1 episode 5 gives "S01B05"; the episode name is added only when it is non-blank
        // and differs from the series name.
        val baslik = d.ad + " · S" + b.sezon.toString().padStart(2, '0') + "B" + b.no.toString().padStart(2, '0') +
            if (b.ad.isNotBlank() && b.ad != d.ad) " · ${b.ad}" else ""
        oynat(Oynatilan(IcerikTuru.DIZI, b.id, baslik, b.adres, b.secenekler, dizi = d, bolumler = bolumler), sureMs0)
    }

    fun oynat(o: Oynatilan, baslangicMs: Long = 0L) {
        val mp = if (hariciVlc) null else bilesen?.mediaPlayer()
        // The external path needs vlcExeBul to find an executable; if neither path works, it
        // returns before any state is touched.
        if (mp == null && vlcExeBul() == null) { durum = "Oynatma motoru (VLC) bulunamadı"; return }
        val p = profil
        // Runs before simdiki is replaced, so the resume point is stored for the outgoing item,
        // not the new one.
        devamKaydet()
        val oncekiSim = simdiki
        // İzleme geçmişi
        if (o.tur == IcerikTuru.CANLI && o.arsiv == null && o.kanal != null && p != null) {
            val onceki = oncekiSim?.kanal
            // oncekiKanal changes only on a switch to a different channel, so reopening the same
            // channel keeps the earlier previous channel.
            if (onceki != null && onceki.id != o.kanal.id) oncekiKanal = onceki
            ayar.sonIzlenenEkle(p.id, o.kanal.id); sonlar = ayar.sonIzlenenler(p.id)
            ayar.metinYaz(p.id + "_sonkanal", o.kanal.id)
        }
        hiz = 1f; sesGecikme = 0L; altyaziGecikme = 0L; filtreUygulandi = false
        bitHizi = 0
        simdiki = o; durum = "Açılıyor…"
        // Kaldığı yerden açılış için konum ve sarma durumu
        val simdiMs = System.currentTimeMillis()
        // Example: a film opened at 120000 ms gets guvenilirKonum 120000, sarmaHedefi 120000 and
        // bekciBitis now+25000; at 30000 ms the watchdog stays off (0) because that is not above
        // 60000.
        guvenilirKonum = if (o.sarilabilir) baslangicMs.coerceAtLeast(0L) else 0L
        sarmaHedefi = if (o.sarilabilir && baslangicMs > 1000L) baslangicMs else -1L
        sarmaZamani = simdiMs; sarmaGecerlilik = 15_000L
        // 1 dakikadan ileri açılışta bekçi 25 sn boyunca konumu izler
        bekciHedef = baslangicMs
        bekciBitis = if (o.sarilabilir && baslangicMs > 60_000L) simdiMs + 25_000L else 0L
        kurtarmaSayisi = 0; sarmaDesteklenmiyor = false
        konumMs = 0L; sureMs = 0L; cozunurluk = ""
        yenidenDeneme = 0

        // The external path still gets all the resets above, but skips the window title, the video
        // window and baslat; durum shows the text hariciBaslat returns.
        if (mp == null) { durum = hariciBaslat(o, baslangicMs); return }

        pencere?.title = o.baslik + " — Ay Pro Canlı TV"
        // Passes true when there is no window or it is hidden.
        videoGoster(pencere == null || !pencere.isVisible)
        baslat(o, baslangicMs, mp)
        osdGoster()
    }

    /** Medyayı oynat (yeniden bağlanmada ve başlamada). */
    private fun baslat(o: Oynatilan, baslangicMs: Long, mp: MediaPlayer) {
        val liste = ArrayList<String>()
        // Seekable content gets at least 3000 ms of network cache: tampon 1000 gives 3000, tampon
        // 5000 stays 5000. live-caching uses tampon unchanged.
        liste.add(":network-caching=" + if (o.sarilabilir) max(tampon, 3000) else tampon)
        liste.add(":live-caching=$tampon")
        // HTTP akışında VLC kendisi de yeniden bağlansın
        if (httpMi(o.adres)) liste.add(":http-reconnect")
        // Seçeneklerde user-agent yoksa profilinkini (ya da varsayılanı) ekle
        if (o.secenekler.none { it.contains("user-agent", true) })
            // The check is case-insensitive over every option string; the profile's ua is used if
            // set, else the fixed default.
            liste.add(":http-user-agent=" + (profil?.ua ?: "VLC/3.0.24 LibVLC/3.0.24"))
        // The item's own options come after the defaults above.
        liste.addAll(o.secenekler)
        // start-time is in whole seconds: 125400 ms gives 125.
        if (baslangicMs > 1000) liste.add(":start-time=${baslangicMs / 1000}")
        // Donanım çözme isteğe bağlı
        if (!donanimCozme) liste.add(":avcodec-hw=none")
        // Decoder threads are cores minus one, clamped to 1..8: 4 cores give 3, 2 cores give 1, 16
        // cores give 8.
        liste.add(":avcodec-threads=" + (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 8))

        try {
            mp.media().play(o.adres, *liste.toTypedArray())
            mp.audio().setVolume(ses)
            if (mp.audio().isMute != sessiz) mp.audio().setMute(sessiz)
            oranUygula()
            // Süzgeçler görüntü gelince durumuGuncelle'de uygulanır
            filtreUygulandi = false
        } catch (e: Throwable) {
            // Errors are reported through durum rather than thrown, and simdiki stays set.
            durum = "Oynatılamadı: " + (e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Bağlantı koptuğunda canlı yayında en çok 5 kez yeniden bağlan;
     * sarılabilir içerikte kaldığı yerden devam et.
     */
    fun hataGeldi() {
        val o = simdiki ?: return
        val mp = bilesen?.mediaPlayer() ?: return
        // Only non-archive live streams retry, up to five times, with yenidenDeneme going 1..5;
        // each retry restarts at 0 because live has no position.
        if (o.tur == IcerikTuru.CANLI && o.arsiv == null && yenidenDeneme < 5) {
            yenidenDeneme++
            durum = "Bağlantı koptu, yeniden deneniyor ($yenidenDeneme/5)…"
            baslat(o, 0L, mp)
        } else if (o.sarilabilir && guvenilirKonum > 5000 && kurtarmaHakkiVar()) {
            kaldigiYerdenAc(o, mp, guvenilirKonum,
                "Bağlantı koptu, kaldığı yerden (${sureYaz(guvenilirKonum)}) devam ediliyor…")
        } else {
            durum = "Yayın açılamadı (adres geçersiz, yayın kapalı ya da bağlantı sınırı dolu olabilir)"
        }
    }

    /** Sıradaki yeniden bağlanmaya kadarki süre ms (üstel: 2–16 sn). */
    fun yenidenBeklemeMs(): Long = 2000L shl yenidenDeneme.coerceAtMost(3)

    /**
     * Resets the counter so a manual retry gets all five attempts again; seekable items reopen at
     * the last reported konumMs.
     */
    fun yenidenDene() { val o = simdiki ?: return; yenidenDeneme = 0; oynat(o, if (o.sarilabilir) konumMs else 0L) }

    /** Oynatma bittiğinde çağrılır. */
    fun bitti() {
        val o = simdiki ?: return
        val p = profil
        val mp = bilesen?.mediaPlayer()
        val k = guvenilirKonum
        // Sarılabilir yayın erken biterse kaldığı yerden sürdür
        if (o.sarilabilir && mp != null && sureMs > 0 && k >= 5000 && k < sureMs - 90_000 && kurtarmaHakkiVar()) {
            kaldigiYerdenAc(o, mp, k, "Yayın erken kesildi, kaldığı yerden (${sureYaz(k)}) devam ediliyor…")
            return
        }
        // A live stream ending on its own goes through the reconnect logic in hataGeldi.
        if (o.tur == IcerikTuru.CANLI && o.arsiv == null) { hataGeldi(); return }
        if (o.tur != IcerikTuru.CANLI && p != null) {
            ayar.devamKaydet(p.id, o.id, Long.MAX_VALUE / 2, 1)
            ayar.izlendiIsaretle(p.id, o.id)
            // Dizi bölümüyse otomatik sonraki
            val sirada = o.bolumler.indexOfFirst { it.id == o.id }
            val sonraki = if (sirada >= 0) o.bolumler.getOrNull(sirada + 1) else null
            if (otomatikSonraki && sonraki != null && o.dizi != null) {
                bolumOynat(o.dizi, sonraki, o.bolumler, bastan = true)
                return
            }
        }
        durum = "Bitti"
    }

    /** Konumu sakla (devam etme). */
    fun devamKaydet() {
        val o = simdiki ?: return; val p = profil ?: return
        // Live items never store a resume point.
        if (o.tur == IcerikTuru.CANLI) return
        val mp = bilesen?.mediaPlayer() ?: return
        try {
            // Uses sureMs when known, else asks the player for the length; nothing is saved unless
            // both values are positive, and errors are swallowed so switching or stopping is never
            // interrupted.
            val k = gecerliKonum(); val s = sureMs.takeIf { it > 0 } ?: mp.status().length()
            if (k > 0 && s > 0) ayar.devamKaydet(p.id, o.id, k, s)
        } catch (_: Throwable) {}
    }

    /** Oynatıcı durumunu oku (arayüz bunu sürekli çağırır). */
    fun durumuGuncelle() {
        // Harici VLC sürecinin yaşayıp yaşamadığını kontrol et — kendiliğinden kapanabilir.
        hariciSurec?.let { sp -> if (!sp.isAlive) { hariciSurec = null; if (simdiki != null) { oynuyor = false; durum = "VLC penceresi kapatıldı" } } }
        // Bekleyen ses ayarını 1 sn sonra yaz.
        if (sesKaydedilecek > 0 && System.currentTimeMillis() - sesKaydedilecek > 1000) {
            // sesKaydedilecek holds the time the mark was set; the volume is written once more
            // than 1000 ms have passed, then the mark is cleared.
            ayar.sayiYaz("ses", ses); sesKaydedilecek = 0
        }
        // Without an embedded player, polling ends here, after the process check and the volume
        // write.
        val mp = bilesen?.mediaPlayer() ?: return
        try {
            // 15 sn oynayınca yeniden deneme sayacını sıfırla
            if (oynuyor && yenidenDeneme > 0 && System.currentTimeMillis() - oynamaBaslangic > 15_000) yenidenDeneme = 0
            // Sarılabilir içerikte konumu izle
            simdiki?.let { if (it.sarilabilir) konumTakip(it, mp) }
            val dim = mp.video().videoDimension()
            // For example "1920×1080"; it stays blank until the decoder reports a width.
            cozunurluk = if (dim != null && dim.width > 0) "${dim.width}×${dim.height}" else ""
            if (oynuyor && !filtreUygulandi && dim != null && dim.width > 0) {
                // YADIF when deinterlace is on, null otherwise.
                mp.video().setDeinterlace(if (deinterlace) DeinterlaceMode.YADIF else null)
                if (hiz != 1f) mp.controls().setRate(hiz)
                filtreUygulandi = true
            }
            // Sessiz durumunu koru
            if (oynuyor && mp.audio().isMute != sessiz) mp.audio().setMute(sessiz)
            // Giriş bit hızı
            if (oynuyor) mp.media().info()?.statistics()?.let { st -> bitHizi = (st.inputBitrate() * 8000f).toInt().coerceAtLeast(0) }
        } catch (_: Throwable) {}
    }

    fun durdur() {
        devamKaydet()
        // Each teardown step has its own try, so one failure does not skip the rest.
        try { hariciSurec?.destroy() } catch (_: Exception) {}
        hariciSurec = null
        try { if (videoTamEkran) { bilesen?.mediaPlayer()?.fullScreen()?.set(false); videoTamEkran = false } } catch (_: Throwable) {}
        try { bilesen?.mediaPlayer()?.controls()?.stop() } catch (_: Throwable) {}
        // simdiki is cleared only after devamKaydet above, which returns early without it.
        simdiki = null; oynuyor = false; durum = "Durduruldu"
        // Pencere konumunu kaydet ve gizle
        if (pencere != null && pencere.isVisible) { pencereKonumuKaydet(); pencere.isVisible = false }
        videoAcik = false
    }

}
