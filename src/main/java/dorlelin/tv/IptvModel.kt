/*
 * Builds group keys prefixed by content type and formats epoch times, millisecond durations and
 * programme progress for display, reading only the clock and system time zone.
 */
package dorlelin.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Toolkit
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.swing.JFrame
import javax.swing.WindowConstants
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Azami deneme sayısı. */
const val AZAMI_DENEME = 5

/** Grup için tür önekli anahtar (önek, farklı türlerdeki aynı adlı grupları ayırır). */
fun grupAnahtari(tur: IcerikTuru, grup: String): String {
    val onek = when (tur) {
        IcerikTuru.CANLI -> "c:"
        IcerikTuru.FILM -> "f:"
        IcerikTuru.DIZI -> "d:"
    }
    return onek + grup
}

private val SAAT = DateTimeFormatter.ofPattern("HH:mm")

/** Epoch saniyesini yerel saatle SS:dd biçiminde yazar. */
fun saatYaz(epoch: Long): String =
    LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(epoch),
        ZoneId.systemDefault()).format(SAAT)

/** Süreyi (ms) s:dk:sn veya dk:sn biçiminde yazar. */
fun sureYaz(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = s % 3600 / 60; val sn = s % 60
    // Example: 3 723 000 ms gives 1:02:03 and 65 000 ms gives 01:05, since the hour field appears
    // only when nonzero.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sn) else "%02d:%02d".format(m, sn)
}

/** Programın şu andaki ilerleme oranı (0f..1f). */
fun ilerleme(p: EpgProgram, simdi: Long = java.time.Instant.now().epochSecond): Float {
    // A zero or negative span returns 0 rather than dividing by zero; times outside the programme
    // clamp to 0 or 1.
    if (p.bit <= p.bas) return 0f
    return ((simdi - p.bas).toFloat() / (p.bit - p.bas)).coerceIn(0f, 1f)
}

/**
 * Holds the whole IPTV screen state as Compose state properties, so any UI that reads one
 * recomposes when it changes. Profiles and most settings are read once from the settings store at
 * construction, and each falls back to a default when its key is missing. Video plays through an
 * embedded media player component inside a Swing window. Player events update the status text, the
 * playing flag and the finish and error counters. Setup runs in order: listener, then volume, then
 * window preparation, then storing itself in aktif, then loading reminders.
 */
class IptvModel(private val kapsam: CoroutineScope) {
    val depo: AyarDeposu = TvDepo
    val ayar = IptvAyarlar(depo)

    var profiller by mutableStateOf(ayar.profiller())
    /**
     * Picks the profile whose id matches the stored active profile, otherwise the first profile,
     * and is null when there are no profiles.
     */
    var profil by mutableStateOf(profiller.firstOrNull { it.id == ayar.aktifProfil } ?: profiller.firstOrNull())

    var icerik by mutableStateOf<IptvIcerik?>(null)
    var yukleniyor by mutableStateOf(false)
    var hata by mutableStateOf<String?>(null)
    var bilgi by mutableStateOf<String?>(null)
    var epg by mutableStateOf(EpgVeri.BOS)
    /** EPG durum mesajı */
    var epgDurum by mutableStateOf("")

    var sekme by mutableStateOf(IptvSekme.CANLI)

    // ---- Kategori / sayı / favori / son / pin / gizli ----
    var numaralar by mutableStateOf<Map<String, Int>>(emptyMap())
    var favoriler by mutableStateOf<Set<String>>(emptySet())
    /** Son izlenenler */
    var sonlar by mutableStateOf<List<String>>(emptyList())
    var kilitli by mutableStateOf<Set<String>>(emptySet())
    var gizli by mutableStateOf<Set<String>>(emptySet())
    var pinAcik by mutableStateOf(false)

    // ---- Ayarlar ----
    var tampon by mutableStateOf(ayar.sayi("tampon", 1500))
    /**
     * Boolean settings are stored as integers, and only 1 reads as true, so a stored 0 or 2 gives
     * false.
     */
    var otomatikSonraki by mutableStateOf(ayar.sayi("oto_sonraki", 1) == 1)
    var acilistaSonKanal by mutableStateOf(ayar.sayi("son_kanal_ac", 1) == 1)
    /**
     * When no folder text is stored, the default folder's absolute path is used.
     */
    var kayitKlasoru by mutableStateOf(
        File(ayar.metin("kayit_klasoru") ?: varsayilanKayitKlasoru().absolutePath)
    )
    var deinterlace by mutableStateOf(ayar.sayi("deinterlace", 1) == 1)
    var donanimCozme by mutableStateOf(ayar.sayi("donanim_cozme", 1) == 1)
    var hatirlatmaOtoGecis by mutableStateOf(ayar.sayi("hatirlat_oto", 0) == 1)
    var hatirlatmaListesi by mutableStateOf<List<Hatirlatma>>(emptyList())
    var hatirlatmaBildirimi by mutableStateOf<Hatirlatma?>(null)
    /**
     * A plain set, not Compose state, so adding to it never triggers recomposition.
     */
    private val gosterilenHatirlatmalar = HashSet<String>()
    var genelArama by mutableStateOf("")
    var acikFilm by mutableStateOf<Film?>(null)
    var acikDizi by mutableStateOf<Dizi?>(null)

    // ---- Video ----
    private val pencere: JFrame? = if (VlcDurumu.bulundu) JFrame("Canlı TV") else null
    private val bilesen = pencere?.let {
        // Any Throwable from creating the component leaves it null, so every player call below
        // goes through safe calls and does nothing.
        try { EmbeddedMediaPlayerComponent(it) } catch (_: Throwable) { null }
    }
    /** Video açık mı? */
    var videoAcik by mutableStateOf(false)
    /** Video tam ekran mı? */
    var videoTamEkran by mutableStateOf(false)
    /** Numara tuşlarıyla biriken kanal numarası */
    var numaraTampon by mutableStateOf("")
    /** Harici VLC kullanılsın mı? */
    var hariciVlc by mutableStateOf(ayar.sayi("harici_vlc", 0) == 1)
    /** Video penceresi üstte mi? */
    var ustte by mutableStateOf(ayar.sayi("video_ustte", 0) == 1)
    private var hariciSurec: Process? = null

    /**
     * Can be read from outside but is only set inside this class.
     */
    var simdiki by mutableStateOf<Oynatilan?>(null)
        private set
    /** Son kanal tuşu için önceki kanal */
    var oncekiKanal by mutableStateOf<Kanal?>(null)
    var durum by mutableStateOf("")
    var oynuyor by mutableStateOf(false)
    var konumMs by mutableStateOf(0L)
    var sureMs by mutableStateOf(0L)
    /**
     * The stored volume is clamped, so 130 becomes 100 and -5 becomes 0.
     */
    var ses by mutableStateOf(ayar.sayi("ses", 80).coerceIn(0, 100))
    var sessiz by mutableStateOf(false)
    var oran by mutableStateOf(ayar.metin("oran") ?: "Otomatik")
    var cozunurluk by mutableStateOf("")
    /** Uyku zamanlayıcısı bitiş zamanı */
    var uykuBitis by mutableStateOf<Long?>(null)
    /** Hata sayacı */
    var hataSayac by mutableStateOf(0)
    /** Bitiş sayacı */
    var bitisSayac by mutableStateOf(0)
    /**
     * Can be read from outside but is only changed inside this class.
     */
    var yenidenDeneme by mutableStateOf(0)
        private set

    /** Oynatmanın başladığı an */
    @Volatile
    private var oynamaBaslangic = 0L
    /** Oynatma hızı */
    var hiz by mutableStateOf(1.0f)
    /** Ses gecikmesi */
    var sesGecikme by mutableStateOf(0L)
    /** Altyazı gecikmesi */
    var altyaziGecikme by mutableStateOf(0L)
    /** Anlık bit hızı */
    var bitHizi by mutableStateOf(0)

    /** Filtre uygulandı mı? */
    private var filtreUygulandi = false
    private var sesKaydedilecek = 0L
    /** Son geçerli konum */
    @Volatile
    private var guvenilirKonum = 0L
    /** Sarma hedefi; -1 = yok */
    private var sarmaHedefi = -1L
    private var sarmaZamani = 0L
    private var sarmaGecerlilik = 5000L
    /** Bekçi hangi konuma geri getirmeli, bu konuma ne zamana kadar dönmeli? */
    private var bekciHedef = 0L
    private var bekciBitis = 0L
    /** Donmuş akış kurtarma sayacı ve penceresi */
    private var kurtarmaSayisi = 0
    private var kurtarmaPencere = 0L
    /** Akışta zaman atlama desteklenmiyor mu? */
    var sarmaDesteklenmiyor by mutableStateOf(false)
    /** Video üzerindeki OSD */
    private var osd: VideoOsd? = null

    // ---- Görünürlük hesabı için önbellek ----
    var gorunenKanallar: List<Kanal> = emptyList()
    private var yuklemeIsi: Job? = null
    private var epgIsi: Job? = null

    init {
        // Durum güncellemesi
        bilesen?.mediaPlayer()?.events()?.addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                durum = "Oynatılıyor"; oynuyor = true
                oynamaBaslangic = System.currentTimeMillis()
            }
            override fun paused(mediaPlayer: MediaPlayer) { durum = "Duraklatıldı"; oynuyor = false }
            override fun stopped(mediaPlayer: MediaPlayer) { oynuyor = false }
            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                durum = if (newCache < 100f) "Yükleniyor %${newCache.toInt()}" else "Oynatılıyor"
            }
            // Finish and error only ever increment their counters, so observers can react to each
            // new event by watching the count change.
            override fun finished(mediaPlayer: MediaPlayer) { oynuyor = false; bitisSayac++ }
            override fun error(mediaPlayer: MediaPlayer) { oynuyor = false; hataSayac++ }
        })
        // Applies the stored volume to the player, and any failure is ignored so construction
        // continues.
        try { bilesen?.mediaPlayer()?.audio()?.setVolume(ses) } catch (_: Throwable) {}
        // Runs after the listener is attached, so events raised while the window is being prepared
        // are already handled.
        pencereHazirla()
        aktif = this
        hatirlatmalariYukle()
    }

    private var sonKanalAcilsin = true

    /**
     * A new client is built on every read, and only for an XTREAM profile, so callers hold the
     * value in a local as filmBilgisi does.
     */
    val xtream: XtreamIstemci?
        get() = (profil?.takeIf { it.tur == ProfilTuru.XTREAM })?.let {
            XtreamIstemci(it.adres, it.kullanici, it.sifre, it.ua)
        }

    fun filmBilgisi(f: Film): FilmDetay? {
        val x = xtream
        if (x != null && f.streamId != null) return x.filmDetay(f.streamId)
        // Xtream profili yoksa film adresini Xtream bağlantısı olarak yorumlayıp ayrıntıyı çek.
        val (istemci, id) = xtreamFilmAdresi(f.adres, profil?.ua ?: "VLC/3.0.24 LibVLC/3.0.24") ?: return null
        return istemci.filmDetay(id)
    }
    /**
     * Checks the same two routes as filmBilgisi, but parses the address without passing a user
     * agent.
     */
    fun filmBilgisiVarMi(f: Film): Boolean = (xtream != null && f.streamId != null) || xtreamFilmAdresi(f.adres) != null
    /**
     * Unlike filmBilgisi this never returns null: a non-Xtream film yields the message text
     * instead of the raw get_vod_info reply.
     */
    fun filmHamVeri(f: Film): String {
        val x = xtream
        if (x != null && f.streamId != null) return x.ham("get_vod_info", "&vod_id=${f.streamId}")
        val (istemci, id) = xtreamFilmAdresi(f.adres, profil?.ua ?: "VLC/3.0.24 LibVLC/3.0.24") ?: return "Bu film Xtream biçiminde değil."
        return istemci.ham("get_vod_info", "&vod_id=$id")
    }

    private fun pencereHazirla() {
        val f = pencere ?: return
        val b = bilesen ?: return
        // The window is not closed directly; closing runs videoyuKapat through the windowClosing
        // listener below.
        f.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        f.background = java.awt.Color.BLACK
        f.contentPane.background = java.awt.Color.BLACK

        // Kontrol çubuğu video alanının altında.
        f.contentPane.layout = java.awt.BorderLayout()
        f.contentPane.add(b, java.awt.BorderLayout.CENTER)
        val cubuk = VideoKontrolCubugu(this)
        f.contentPane.add(cubuk, java.awt.BorderLayout.SOUTH)
        // If the overlay cannot be created, osd stays null, and every later use goes through osd?.
        osd = runCatching { VideoOsd(f) }.getOrNull()

        try {
            Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")?.use {
                f.iconImage = javax.imageio.ImageIO.read(it)
            }
        } catch (_: Exception) {}
        // Kayıtlı konum yalnızca makul boyuttaysa ve bir ekranda görünüyorsa geri yüklenir.
        val k = ayar.metin("video_pencere")?.split(",")?.mapNotNull { it.toIntOrNull() }
        // A saved value of "100,50,800,450" restores those bounds, while "100,50,300,450" fails
        // the 320 minimum width and falls back to 1000x640 centred. Non-numeric parts are dropped
        // by mapNotNull, so the size check then rejects the value.
        if (k != null && k.size == 4 && k[2] >= 320 && k[3] >= 180 && ekrandaMi(k[0], k[1], k[2], k[3])) {
            f.setBounds(k[0], k[1], k[2], k[3])
        } else {
            f.setSize(1000, 640)
            f.setLocationRelativeTo(null)
        }
        f.isAlwaysOnTop = ustte

        f.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = videoyuKapat()
        })

        val v = b.videoSurfaceComponent()
        v.isFocusable = true
        v.addMouseListener(TamEkranTiklayici(v, this))
        // Each wheel notch moves the volume by 5, and scrolling up gives a negative rotation, so a
        // rotation of -1 raises ses by 5.
        v.addMouseWheelListener { e -> sesAyarla(ses - e.wheelRotation * 5) }
        v.addMouseMotionListener(FareHareketDinleyici(cubuk))
        // Keeps the overlay aligned with the frame whenever it moves or resizes.
        f.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) { osd?.konumla() }
            override fun componentResized(e: ComponentEvent) { osd?.konumla() }
        })
        v.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val hedef = when (e.keyCode) {
                    KeyEvent.VK_SPACE -> IptvTus.BOSLUK
                    KeyEvent.VK_LEFT -> IptvTus.SOL
                    KeyEvent.VK_RIGHT -> IptvTus.SAG
                    KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP -> IptvTus.YUKARI
                    KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN -> IptvTus.ASAGI
                    KeyEvent.VK_F, KeyEvent.VK_F11, KeyEvent.VK_ENTER -> IptvTus.TAM_EKRAN
                    KeyEvent.VK_ESCAPE -> IptvTus.ESC
                    KeyEvent.VK_M -> IptvTus.SESSIZ
                    KeyEvent.VK_PLUS, KeyEvent.VK_ADD, KeyEvent.VK_EQUALS -> IptvTus.SES_ARTI
                    KeyEvent.VK_MINUS, KeyEvent.VK_SUBTRACT -> IptvTus.SES_EKSI
                    KeyEvent.VK_I -> IptvTus.BILGI
                    KeyEvent.VK_BACK_SPACE -> IptvTus.GERI
                    else -> if (e.keyCode in KeyEvent.VK_0..KeyEvent.VK_9 || e.keyCode in KeyEvent.VK_NUMPAD0..KeyEvent.VK_NUMPAD9) IptvTus.RAKAM else null
                } ?: return
                // For NUMPAD7 r is 7, and for VK_3 it is 3; for non-digit keys r is an unused
                // offset that is still passed along.
                val r = if (e.keyCode in KeyEvent.VK_NUMPAD0..KeyEvent.VK_NUMPAD9) e.keyCode - KeyEvent.VK_NUMPAD0 else e.keyCode - KeyEvent.VK_0
                // The key is consumed only when tus reports it handled.
                if (tus(hedef, r)) e.consume()
            }
        })
    }

    /**
     * Any failure to query the screens counts as off-screen, so the default size is used.
     */
    private fun ekrandaMi(x: Int, y: Int, w: Int, h: Int): Boolean = try {
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any {
            it.defaultConfiguration.bounds.intersects(java.awt.Rectangle(x, y, w, h))
        }
    } catch (_: Exception) { false }

    private fun pencereKonumuKaydet() {
        val f = pencere ?: return
        // Bounds are saved only for a visible, windowed, non-maximised frame, so a later restore
        // never brings back a full-screen or maximised size.
        if (videoTamEkran || !f.isVisible || f.extendedState and java.awt.Frame.MAXIMIZED_BOTH != 0) return
        ayar.metinYaz("video_pencere", "${f.x},${f.y},${f.width},${f.height}")
    }


    fun videoGoster(one: Boolean = false) {
        val f = pencere ?: return
        if (!f.isVisible) {
            f.isVisible = true
            // videoAcik is set only on the transition from hidden to visible.
            videoAcik = true
        }
        // Clears only the ICONIFIED bit, restoring a minimised window while keeping any other
        // state bits.
        if (f.extendedState and java.awt.Frame.ICONIFIED != 0) f.extendedState = f.extendedState and java.awt.Frame.ICONIFIED.inv()
        if (one) { f.toFront(); f.requestFocus() }
    }

    fun videoyuKapat() = durdur()

    fun tamEkranAyarla(acik: Boolean) {
        val mp = bilesen?.mediaPlayer() ?: return
        if (acik) videoGoster(one = true)
        try {
            // videoTamEkran changes only after the player accepts the mode; on failure it keeps
            // its old value and durum reports the problem.
            mp.fullScreen().set(acik)
            videoTamEkran = acik
        } catch (_: Throwable) { durum = "Tam ekran yapılamadı" }
        // Focus returns to the video surface so its key listener keeps receiving keys in full
        // screen.
        if (acik) bilesen?.videoSurfaceComponent()?.requestFocusInWindow()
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
        ayar.aktifProfil = p.id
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
            l.firstOrNull()?.let { profilSec(it) } ?: run { ayar.aktifProfil = null }
        }
    }

    // --- Yükleme / içerik ---

    /** Etkin profilin içeriğini yükle (arayüzü ağda bekletmez). */
    fun yukle(zorla: Boolean = false) {
        val p = profil ?: return
        // Both jobs are cancelled because the EPG job reads the content that is about to be
        // replaced.
        yuklemeIsi?.cancel()
        epgIsi?.cancel()
        // These lists are read synchronously before the job starts, so they switch to the new
        // profile at once.
        favoriler = ayar.favoriler(p.id)
        sonlar = ayar.sonIzlenenler(p.id)
        kilitli = ayar.kilitliGruplar(p.id)
        gizli = ayar.gizliGruplar(p.id)
        yuklemeIsi = kapsam.launch {
            yukleniyor = true
            hata = null
            bilgi = null
            try {
                val ic = withContext(Dispatchers.IO) { icerikAl(p, zorla) }
                // Profil bu arada değiştiyse sonuç atılır.
                if (profil?.id != p.id) return@launch
                icerik = ic
                bilgi = ic.uyari
                // Numara eksikse listedeki sıraya göre atanır.
                val eksikNumara = ic.kanallar.any { it.numara > 0 }
                numaralar = ic.kanallar.mapIndexed { i, k ->
                    k.id to if (eksikNumara) k.numara else i + 1
                }.toMap()
                if (sonKanalAcilsin && sekme == IptvSekme.CANLI) {
                    sonKanaliAc()
                }
                epgYukle(zorla)
            } catch (e: Exception) {
                // Without a message, the exception class name is shown instead.
                hata = e.message ?: e::class.java.simpleName
            } finally {
                // Yalnızca hâlâ BU istek canlıysa bayrağı indir; iptal edilmişin
                // işi, SONRAKİ yüklemenin yükleniyor=true'sunu silmesin.
                if (yuklemeIsi === coroutineContext[Job]) yukleniyor = false
            }
        }
    }

    /**
     * Açılışta son izlenen kanal otomatik olsun (ekran boşsa ve ayar açıksa).
     */
    fun sonKanaliAc() {
        val p = profil ?: return
        val ic = icerik ?: return
        // Does nothing if the setting is off or something is already playing, so it never
        // interrupts playback.
        if (!acilistaSonKanal || simdiki != null) return
        val id = ayar.metin("${p.id}_sonkanal") ?: return
        val kanal = ic.kanallar.firstOrNull { it.id == id } ?: return
        // A remembered channel in a locked or hidden group is never opened automatically.
        if (!kanalErisilebilir(kanal)) return
        kanalOynat(kanal)
    }

    // --- Yayın akışı ---

    /** Etkin profilin EPG'sini getir; adres yoksa durumu açıklar. */
    fun epgYukle(zorla: Boolean = false) {
        val p = profil ?: return
        val ic = icerik ?: return
        // No job is started here; only M3U profiles get an explanatory status, and other profiles
        // get an empty one.
        if (ic.epgAdresleri.isEmpty()) {
            epgDurum = if (p.tur == ProfilTuru.M3U) {
                "Listede yayın akışı adresi yok (Profili düzenle > EPG adresi)"
            } else {
                ""
            }
            return
        }
        epgIsi?.cancel()
        epgIsi = kapsam.launch {
            epgDurum = "Yayın akışı yükleniyor…"
            try {
                val veri = withContext(Dispatchers.IO) { epgVeriAl(ic, p, zorla) }
                if (profil?.id != p.id) return@launch
                epg = veri
                epgDurum = if (veri.bos) "Yayın akışında bu kanallara ait program bulunamadı" else ""
            } catch (e: Exception) {
                epgDurum = e.message ?: "Yayın akışı alınamadı"
            }
        }
    }

    /** Tam akışta program yoksa Xtream kısa programını kanal başına dene. */
    suspend fun kanalProgramlari(k: Kanal): List<EpgProgram> {
        val geldi = epg.programlar(k)
        if (geldi.isNotEmpty()) return geldi
        val sid = k.streamId ?: return emptyList()
        val x = xtream ?: return emptyList()
        // Entries live for 15 * 60 * 1000 = 900000 ms, so a request after 10 minutes reuses the
        // list and one after 16 minutes fetches again.
        kisaEpgOnbellek[sid]?.let { (zaman, onbellekte) ->
            // Başarısız (boş) sonuçlar da aynı süre önbelleklenir.
            if (System.currentTimeMillis() - zaman < 15 * 60 * 1000L) return onbellekte
        }
        val liste = try {
            withContext(Dispatchers.IO) { kanalProgramlariListe(x, sid) }
        } catch (e: Exception) {
            // A failed fetch becomes an empty list and is cached as well, so it is not retried for
            // fifteen minutes.
            emptyList()
        }
        kisaEpgOnbellek[sid] = System.currentTimeMillis() to liste
        return liste
    }
    private val kisaEpgOnbellek = HashMap<Long, Pair<Long, List<EpgProgram>>>()


    /** Kanalı son izlenenlerden çıkarır ve listeyi yeniler. */
    fun sonIzlenenSil(id: String?) {
        val p = profil ?: return
        ayar.sonIzlenenSil(p.id, id)
        sonlar = ayar.sonIzlenenler(p.id)
    }

    // --- Favori / PIN / grup kilidi ---

    fun favoriDegistir(id: String) {
        val p = profil ?: return
        ayar.favoriDegistir(p.id, id)
        favoriler = ayar.favoriler(p.id)
    }

    /**
     * An open PIN (pinAcik) lifts every group lock at once, and the lookup key is built from both
     * the content type and the group name.
     */
    fun kilitliMi(tur: IcerikTuru, grup: String): Boolean =
        !pinAcik && grupAnahtari(tur, grup) in kilitli

    /**
     * Hidden groups stay blocked even while the PIN is open, because only the lock check depends
     * on pinAcik.
     */
    fun kanalErisilebilir(k: Kanal): Boolean =
        !kilitliMi(IcerikTuru.CANLI, k.grup) && grupAnahtari(IcerikTuru.CANLI, k.grup) !in gizli

    fun kilitDegistir(tur: IcerikTuru, grup: String) {
        // The toggle is written through ayar and the set is read back, so kilitli matches the
        // stored state.
        val p = profil ?: return
        ayar.grupKilidiDegistir(p.id, grupAnahtari(tur, grup))
        kilitli = ayar.kilitliGruplar(p.id)
    }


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
            if (mp.audio().isMute() != sessiz) mp.audio().setMute(sessiz)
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
            if (oynuyor && mp.audio().isMute() != sessiz) mp.audio().setMute(sessiz)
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
                mp.status().isPlaying() -> mp.controls().setPause(true)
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
            val aranabilir = try { mp.status().isSeekable() } catch (t: Throwable) { true }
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
            private set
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
