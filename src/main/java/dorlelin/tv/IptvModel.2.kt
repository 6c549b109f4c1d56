/*
 * Holds the whole IPTV screen state as Compose state properties, so any UI that reads one
 * recomposes when it changes. Profiles and most settings are read once from the settings store at
 * construction, and each falls back to a default when its key is missing. Video plays through an
 * embedded media player component inside a Swing window. Player events update the status text, the
 * playing flag and the finish and error counters. Setup runs in order: listener, then volume, then
 * window preparation, then storing itself in aktif, then loading reminders.
 */
package dorlelin.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.HashMap
import java.util.HashSet
import javax.swing.JFrame
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
    var sonlar by mutableStateOf<List<Kanal>>(emptyList())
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
    var hatirlatmaListesi by mutableStateOf<List<IptvHatirlatma>>(emptyList())
    var hatirlatmaBildirimi by mutableStateOf<IptvHatirlatma?>(null)
    /**
     * A plain set, not Compose state, so adding to it never triggers recomposition.
     */
    private val gosterilenHatirlatmalar = HashSet<String>()
    var genelArama by mutableStateOf("")
    var acikFilm by mutableStateOf<IptvIcerik?>(null)
    var acikDizi by mutableStateOf<IptvIcerik?>(null)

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
    var simdiki by mutableStateOf<Kanal?>(null)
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
    private var gorunenKanallar: List<Kanal> = emptyList()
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
     * Maps a Long key to a Long paired with a program list, and as plain state its updates cause
     * no recomposition.
     */
    private val kisaEpgOnbellek = HashMap<Long, Pair<Long, List<EpgProgram>>>()
}
