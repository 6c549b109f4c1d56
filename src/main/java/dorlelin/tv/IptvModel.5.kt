/*
 * Holds the IPTV player's state and turns user actions into effects on the embedded player, the
 * window, an external VLC process and the stored settings. Keys go through tus, which picks
 * channel, volume, seek or fullscreen actions depending on what is playing now. hariciBaslat stops
 * embedded playback, hides the window and starts VLC as a separate process. Profile methods save
 * the profile list through ayar and reload content through profilSec. kapat saves state before it
 * releases the player and disposes of the window.
 */
package dorlelin.tv

import java.io.File
import javax.swing.JFrame
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * Uygulama modeli: profiller, içerik yükleme, durum, oynatıcı tepkileri.
 */
class IptvModel(
    private val ayar: IptvAyarlar,
    private val pencere: JFrame?,
    private val bilesen: EmbeddedMediaPlayerComponent?,
) {

    // --- Yapılandırma ---
    private var hariciSurec: Process? = null
    /**
     * kapat writes the volume to the settings only when this is above zero.
     */
    private var sesKaydedilecek = 0L
    private var osd: VideoOsd? = null

    companion object {
        /**
         * kapat clears this only while it still points at the closing instance, so another model
         * set here later is kept.
         */
        var aktif: IptvModel? = null
            private set
    }

    fun tamEkranDegistir() {
        tamEkranAyarla(!videoTamEkran)
    }

    // Tuşu işler; işlenmediyse false döner.
    fun tus(t: IptvTus, rakam: Int = 0): Boolean {
        // Branches that return false mark the key as unhandled; every other branch falls through
        // to return true, so SOL on non-seekable content returns false.
        when (t) {
            // Canlı yayında (ya da oynatılan yokken) kanal değiştirir, diğer içerikte sesi ayarlar.
            IptvTus.YUKARI ->
                if (simdiki != null && simdiki?.tur != IcerikTuru.CANLI) sesAyarla(ses + 5) else kanalDegistir(-1)
            // With nothing playing, or with live content, down moves to the next channel (+1);
            // otherwise it lowers the volume by 5.
            IptvTus.ASAGI ->
                if (simdiki != null && simdiki?.tur != IcerikTuru.CANLI) sesAyarla(ses - 5) else kanalDegistir(1)
            IptvTus.BILGI -> osdGoster(true)
            // Offsets are in milliseconds: back 10 s, forward 30 s.
            IptvTus.SOL -> if (simdiki?.sarilabilir == true) sar(-10000L) else return false
            IptvTus.SAG -> if (simdiki?.sarilabilir == true) sar(30000L) else return false
            IptvTus.BOSLUK -> duraklat()
            IptvTus.TAM_EKRAN -> tamEkranDegistir()
            IptvTus.SESSIZ -> sesiKapat()
            IptvTus.SES_ARTI -> sesAyarla(ses + 5)
            IptvTus.SES_EKSI -> sesAyarla(ses - 5)
            IptvTus.GERI -> oncekiKanalaDon()
            IptvTus.ESC -> if (videoTamEkran) tamEkranAyarla(false) else return false
            // Kanal numarası en çok 5 haneye kadar biriktirilir.
            IptvTus.RAKAM -> if (numaraTampon.length < 5) {
                // An Int appended to a String adds its digits as text, so "12" plus 3 gives "123".
                numaraTampon += rakam
                osd?.numara(numaraTampon)
            }
        }
        return true
    }

    // --- Kanal harici oynatıcıya geç ---
    fun vlcdeAc(): String {
        val o = simdiki ?: return "Önce bir kanal ya da içerik seçin"
        // Only seekable content resumes at the current position; anything else starts from zero.
        return hariciBaslat(o, if (o.sarilabilir) konumMs else 0L)
    }

    private fun hariciBaslat(o: Oynatilan, baslangicMs: Long): String {
        val exe = vlcExeBul()
            ?: return "VLC programı bulunamadı. videolan.org'dan VLC'yi kurun ya da Ayarlar'dan \"VLC programında aç\" seçeneğini kapatın."
        return try {
            // Any earlier VLC process is destroyed, so only one launched process is kept in
            // hariciSurec.
            runCatching { hariciSurec?.destroy() }
            // Tam ekrandaysa önce içerde tam ekrandan çık.
            runCatching {
                if (videoTamEkran) {
                    bilesen?.mediaPlayer()?.fullScreen()?.set(false)
                    videoTamEkran = false
                }
            }
            runCatching { bilesen?.mediaPlayer()?.controls()?.stop() }
            // Kendi penceremizi de gizle.
            pencere?.let { p -> if (p.isVisible) { pencereKonumuKaydet(); p.isVisible = false } }
            videoAcik = false
            // The embedded playback is stopped and the window hidden before the separate VLC
            // process is launched.
            val komut = arrayListOf(
                exe.absolutePath, "--no-one-instance",
                "--network-caching=$tampon", o.adres,
            )
            // Exactly one user-agent option is passed: the item's own if one exists
            // (case-insensitive match), else the profile's ua, else the fixed default.
            komut.add(
                o.secenekler.firstOrNull { it.contains("user-agent", true) }
                    ?: ":http-user-agent=${profil?.ua ?: "VLC/3.0.24 LibVLC/3.0.24"}"
            )
            // Items containing user-agent are excluded here because one was already added above.
            o.secenekler.filterNot { it.contains("user-agent", true) }.forEach { komut.add(it) }
            // The position is sent in whole seconds and only beyond one second, so 125400 ms gives
            // start-time=125.
            if (baslangicMs > 1000) komut.add(":start-time=${baslangicMs / 1000}")
            komut.add(":meta-title=${o.baslik}")

            // Output is discarded, so nothing has to read the child's pipes.
            hariciSurec = ProcessBuilder(komut)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // This is marked as playing even though the embedded player was stopped.
            oynuyor = true
            "VLC programında açıldı: ${o.baslik}"
        } catch (e: Exception) {
            "VLC açılamadı: ${e.message}"
        }
    }

    fun ustteDegistir() {
        ustte = !ustte
        // The setting is stored as 1 or 0.
        ayar.sayiYaz("video_ustte", if (ustte) 1 else 0)
        try {
            pencere?.isAlwaysOnTop = ustte
        } catch (e: Exception) {
        }
    }

    /**
     * The external player is used when the setting asks for it or when there is no embedded
     * component.
     */
    val hariciKullaniliyor: Boolean
        get() = hariciVlc || bilesen == null

    fun kapat() {
        // Progress and window position are saved before the window is disposed.
        devamKaydet()
        pencereKonumuKaydet()
        if (sesKaydedilecek > 0) ayar.sayiYaz("ses", ses)
        runCatching { osd?.kapat() }
        // Her adımı ayrı koru ki biri atarsa pencere.dispose() atlanmasın.
        runCatching { if (videoTamEkran) bilesen?.mediaPlayer()?.fullScreen()?.set(false) }
        runCatching { bilesen?.mediaPlayer()?.controls()?.stop() }
        runCatching { bilesen?.release() }
        runCatching { pencere?.dispose() }
        if (aktif === this) aktif = null
    }

    // --- Profiller ---
    fun profilKlasoru(p: IptvProfil) = File(TvDepo.klasor, "listeler/${p.id}")

    fun profilSec(p: IptvProfil) {
        // Aynı profil zaten yüklüyse yeniden yükleme.
        if (p.id == profil?.id && icerik != null) return
        // Playback stops and the old content and EPG are cleared before the new profile's content
        // is loaded without forcing.
        durdur()
        profil = p
        ayar.setAktifProfil(p.id)
        icerik = null; epg = EpgVeri.BOS
        pinAcik = false
        yukle(zorla = false)
    }

    fun profilKaydet(p: IptvProfil) {
        val l = profiller.toMutableList()
        val i = l.indexOfFirst { it.id == p.id }
        // A new profile never counts as changed; an existing one counts when it differs from the
        // stored entry, and then its cached folder is deleted.
        val sunucuDegisti = if (i >= 0) l[i] != p else false
        if (i >= 0) l[i] = p else l.add(p)
        profiller = l
        ayar.profilleriKaydet(l)
        if (sunucuDegisti) profilKlasoru(p).deleteRecursively()
        // Yeni profil ya da düzenlenen aktif profil hemen seçilir.
        if (i < 0 || profil?.id == p.id) {
            // Without this, profilSec would return early for the same id.
            profil = null   // ID'yi sıfırla ki "profilSec" yeniden yüklemeye zorlasın
            profilSec(p)
        }
    }

    fun profilSil(p: IptvProfil) {
        val l = profiller.filter { it.id != p.id }
        profiller = l
        ayar.profilleriKaydet(l)
        ayar.profilVerisiniSil(p.id)
        profilKlasoru(p).deleteRecursively()
        // Only deleting the active profile stops playback and switches to the first remaining
        // profile.
        if (profil?.id == p.id) {
            durdur()
            profil = null; icerik = null; epg = EpgVeri.BOS
            // Başka profil varsa onu seç; yoksa aktif profili temizle.
            l.firstOrNull()?.let { profilSec(it) } ?: ayar.setAktifProfil(null)
        }
    }
}
