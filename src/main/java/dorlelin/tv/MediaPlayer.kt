/*
 * Wraps one native libvlc media player behind grouped accessor objects, all sharing the engine
 * handle l and the player pointer mp. Construction creates the player from VlcMotor's instance,
 * turns off native input handling and starts a daemon thread. That thread polls the player state
 * and passes each change to the registered MediaPlayerEventAdapter listeners. Media.play creates
 * and attaches a native media object, which medya tracks so it can be freed when replaced or in
 * release. release stops the poller and frees both native objects, so it should be the last call
 * on an instance.
 */
package dorlelin.tv

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.Canvas
import java.awt.Dimension
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JFrame

/**
 * libvlc oynatıcısının JNA üzerinden sarmalayıcısı: alt erişimciler ve durum değişikliği
 * geri çağırmaları. Çağıranlar [MediaPlayerEventAdapter]'ın geri çağırmalarını geçersiz kılar
 * ya da yalnızca erişimci metotlarını çağırır.
 *
 * İş bittiğinde oynatıcıyı ve ortamı bırakmak için [release] çağrılmalıdır.
 */
@Suppress("MemberVisibilityCanBePrivate")
class MediaPlayer internal constructor(
    private val yuzey: Canvas,
    private val cerceve: JFrame?,
) {
    /**
     * Construction fails with an error when the engine library is absent; every native call below
     * goes through this handle.
     */
    private val l: LibVlc = VlcMotor.lib ?: error("Oynatma motoru yüklenmedi")
    /**
     * Assigned once in init; release does not clear it.
     */
    private val mp: Pointer

    /** Şu anda oynatıcıya bağlı aktif ortam (serbest bırakmak için takip edilir). */
    @Volatile private var medya: Pointer? = null
    /**
     * Volatile so the polling thread sees the write made in release and leaves its loop; it also
     * makes a second release return at once.
     */
    @Volatile private var birakildi = false

    /**
     * Copy-on-write, so a listener added from any thread never disturbs the poller's iteration;
     * duplicates are kept and each copy is called.
     */
    private val dinleyiciler = CopyOnWriteArrayList<MediaPlayerEventAdapter>()
    private val tamEkran = TamEkran()

    init {
        // Throws when the engine instance is null; the player created from it is freed only in
        // release.
        val ornek = VlcMotor.ornek!!
        mp = l.libvlc_media_player_new(ornek) ?: error("Oynatıcı oluşturulamadı")
        // libvlc kendi klavye/fare olaylarını almasın; olayları uygulama işlesin
        runCatching {
            // A failure in either call is swallowed, so the player is still usable without these
            // input settings.
            l.libvlc_video_set_key_input(mp, 0)
            l.libvlc_video_set_mouse_input(mp, 0)
        }
        // Durum değişikliklerini gözlemleyen arka plan izleyicisi
        Thread({ izle() }, "tv-durum").apply { isDaemon = true; start() }
    }

    private val media = Media()
    private val audio = Audio()
    private val controls = Controls()
    private val status = Status()
    private val video = Video()
    private val snapshots = Snapshots()
    private val subpictures = Subpictures()
    private val fullScreen = FullScreen()
    private val events = Events()

    /** Oynatıcı durumunu yoklar; durum değiştiğinde dinleyicilere bildirir. */
    private fun izle() {
        // Starts at -1, which no state has, so the first polled state always counts as a change; a
        // first state of 0 then matches no callback.
        var onceki = -1
        while (!birakildi) {
            try {
                val s = l.libvlc_media_player_get_state(mp)
                // Callbacks fire only on transitions: PLAYING polled three times in a row notifies
                // listeners once.
                if (s != onceki) {
                    onceki = s
                    // Each listener call is wrapped on its own, so one throwing listener stops
                    // neither the others nor the loop.
                    dinleyiciler.forEach { d ->
                        runCatching {
                            // libvlc_state_t değerleri
                            when (s) {
                                1 -> d.opening(this)
                                // No buffer percentage is read from libvlc, so listeners always
                                // get 0f.
                                2 -> d.buffering(this, 0f)
                                3 -> d.playing(this)
                                4 -> d.paused(this)
                                5 -> d.stopped(this)
                                6 -> d.finished(this)
                                7 -> d.error(this)
                                else -> {}
                            }
                        }
                    }
                }
                // With a 150 ms interval, a state that appears and is replaced between two polls
                // is never reported.
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                return
            } catch (t: Throwable) {
                // Any other failure, such as an error from the native call, backs off for 500 ms
                // before the loop retries.
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }

    /** Yüzey gösterilebilirse oynatıcıyı canvas'ın pencere tanıtıcısına çizmesi için bağlar. */
    private fun yuzeyiBagla() {
        runCatching {
            // This return leaves yuzeyiBagla itself because runCatching is inline; a canvas that
            // is not yet shown is simply not bound.
            if (!yuzey.isDisplayable) return
            // Native window handle of the heavyweight canvas, handed to libvlc as an HWND so video
            // is drawn inside it.
            val id = Native.getComponentID(yuzey)
            // On X11 the same id is the canvas's XID, which libvlc takes as an xwindow.
            if (Platform.isWindows()) l.libvlc_media_player_set_hwnd(mp, Pointer(id))
            else l.libvlc_media_player_set_xwindow(mp, id.toInt())
        }
    }

    /** `libvlc_track_description` bağlantılı listesini açar, serbest bırakır ve düz liste döndürür. */
    private fun parcalar(bas: Pointer?): List<TrackDescription> {
        if (bas == null) return emptyList()
        val sonuc = ArrayList<TrackDescription>()
        try {
            var p: Pointer? = bas
            var guvenlik = 0
            // Stops after 200 nodes even if the chain of next pointers does not end.
            while (p != null && guvenlik++ < 200) {
                val id = p.getInt(0)
                // The name is read one pointer width after the id and the next link at twice that,
                // e.g. offsets 8 and 16 when POINTER_SIZE is 8.
                val adPtr = p.getPointer(Native.POINTER_SIZE.toLong())
                // A null name gives a fallback label, e.g. id 3 becomes "Parça 3".
                val ad = adPtr?.getString(0, "UTF-8") ?: "Parça $id"
                sonuc.add(TrackDescription(id, ad))
                // libvlc_track_description: { int i_id; char* psz_name; ptr p_next }
                p = p.getPointer(2L * Native.POINTER_SIZE)
            }
        } finally {
            // The list is freed from its head even if reading a node threw, and a failed release
            // is ignored.
            runCatching { l.libvlc_track_description_list_release(bas) }
        }
        return sonuc
    }

    private fun fourcc(k: Int): String {
        // Unpacks the int low byte first into four ISO-8859-1 characters and trims spaces:
        // 0x20204241 gives bytes 41 42 20 20, "AB  ", returned as "AB".
        val b = ByteArray(4)
        b[0] = (k and 0xFF).toByte(); b[1] = (k shr 8 and 0xFF).toByte()
        b[2] = (k shr 16 and 0xFF).toByte(); b[3] = (k shr 24 and 0xFF).toByte()
        return String(b, Charsets.ISO_8859_1).trim()
    }

    /** Ortam erişimcisi (medya aç/ayrıştır ve tespit edilen iz özeti). */
    inner class Media internal constructor() {
        /** Bir konumu veya dosya yolunu, isteğe bağlı libvlc seçenekleriyle oynatır. Başlatılabildiyse true döndürür. */
        fun play(adres: String, vararg secenekler: String): Boolean {
            // Treated as a local file only when the string has no scheme separator and names an
            // existing regular file; anything else goes to libvlc as a location.
            val dosya = !adres.contains("://") && File(adres).isFile
            // Returns false before touching the player if libvlc cannot create the media, so the
            // current media stays attached.
            val md = (if (dosya) l.libvlc_media_new_path(VlcMotor.ornek!!, File(adres).absolutePath)
                     else l.libvlc_media_new_location(VlcMotor.ornek!!, adres))
                ?: return false
            // yalnızca ortam oluşturulduktan sonra seçenekleri uygula
            secenekler.forEach { s -> if (s.isNotBlank()) l.libvlc_media_add_option(md, s) }
            // The canvas is bound before the media is set and play is called, so libvlc has its
            // target window from the start.
            yuzeyiBagla()
            l.libvlc_media_player_set_media(mp, md)
            // önceki ortamı serbest bırak
            medya?.let { runCatching { l.libvlc_media_release(it) } }
            // Tracked so that info and release act on the media that is now attached.
            medya = md
            // A return of 0 means libvlc started playback; a failure after that shows only as an
            // error state through the poller.
            return l.libvlc_media_player_play(mp) == 0
        }

        /**
         * Geçerli ortam üzerinde `libvlc_media_get_stats` ve `libvlc_media_tracks_get` çağırır.
         * Henüz ortam yoksa null döndürür. Sonuç her çağrıda yeniden hesaplanır.
         */
        fun info(): MediaInfo? {
            // Null before the first successful play and after release.
            val md = medya ?: return null
            // 64 zeroed bytes receive the stats and are kept only when the call returns nonzero;
            // any failure gives null statistics.
            val st = runCatching { Memory(64).apply { clear() }.takeIf { l.libvlc_media_get_stats(md, it) != 0 } }.getOrNull()
            val video = ArrayList<VideoTrackInfo>(); val ses = ArrayList<AudioTrackInfo>()
            runCatching {
                val ref = PointerByReference()
                // n is the number of track pointers libvlc placed in the array held by ref.
                val n = l.libvlc_media_tracks_get(md, ref)
                val dizi = ref.value
                if (n > 0 && dizi != null) {
                    // The array goes back to libvlc with the same count in finally, even when
                    // reading an entry throws.
                    try {
                        // libvlc_media_track_t*[i_count] dizisi
                        val p = Native.POINTER_SIZE
                        for (i in 0 until n) {
                            // Null entries, and entries without a sub-structure, are skipped
                            // without ending the loop.
                            val t = dizi.getPointer(i.toLong() * p) ?: continue
                            // Öğe düzeni: 0:i_codec, 12:i_type (0=ses, 1=video), 24: ses/video alt yapısı
                            val codec = t.getInt(0)
                            val tip = t.getInt(12)
                            val u = t.getPointer(24) ?: continue
                            val fourcc = fourcc(codec)
                            // A failed description lookup leaves the description null but keeps
                            // the track.
                            val aciklama = runCatching { l.libvlc_media_get_codec_description(tip, codec) }.getOrNull()
                            // Other type values are ignored; an exception anywhere in this block
                            // keeps the tracks collected so far and a result is still returned.
                            if (tip == 0) ses.add(AudioTrackInfo(fourcc, aciklama, u.getInt(0), u.getInt(4)))
                            else if (tip == 1) video.add(VideoTrackInfo(fourcc, aciklama, u.getInt(4), u.getInt(0),
                                u.getInt(16), u.getInt(20)))
                        }
                    } finally { l.libvlc_media_tracks_release(dizi, n) }
                }
            }
            val statistics = if (st != null) Statistics(st) else null
            return MediaInfo(video, ses, statistics)
        }
    }

    /** Ses erişimcisi (sesi, sessize almayı, ses izlerini ve gecikmeyi kontrol eder). */
    inner class Audio internal constructor() {
        /**
         * Clamped before the call, e.g. 250 becomes 200 and -5 becomes 0.
         */
        fun setVolume(v: Int) { l.libvlc_audio_set_volume(mp, v.coerceIn(0, 200)) }
        /**
         * Only exactly 1 counts as muted; any other return, including an error code, reads as not
         * muted.
         */
        fun isMute(): Boolean = l.libvlc_audio_get_mute(mp) == 1
        fun setMute(m: Boolean) { l.libvlc_audio_set_mute(mp, if (m) 1 else 0) }
        /**
         * Each call builds a new list, and parcalar frees libvlc's copy.
         */
        fun trackDescriptions(): List<TrackDescription> = parcalar(l.libvlc_audio_get_track_description(mp))
        fun track(): Int = l.libvlc_audio_get_track(mp)
        fun setTrack(id: Int) { l.libvlc_audio_set_track(mp, id) }
        fun setDelay(us: Long) { l.libvlc_audio_set_delay(mp, us) }
    }

    /** Oynatma erişimcisi (durdurur, duraklatır, arar ve hızı değiştirir). */
    inner class Controls internal constructor() {
        fun stop() { l.libvlc_media_player_stop(mp) }
        /**
         * 1 pauses and 0 resumes.
         */
        fun setPause(p: Boolean) { l.libvlc_media_player_set_pause(mp, if (p) 1 else 0) }
        fun setTime(t: Long) { l.libvlc_media_player_set_time(mp, t) }
        fun setRate(r: Float) { l.libvlc_media_player_set_rate(mp, r) }
    }

    /** Durum erişimcisi (son durum yoklaması: oynatılıyor mu, aranabilir mi, durum, zaman). */
    inner class Status internal constructor() {
        fun isPlaying(): Boolean = l.libvlc_media_player_is_playing(mp) == 1
        fun isSeekable(): Boolean = l.libvlc_media_player_is_seekable(mp) == 1
        /**
         * Maps the raw libvlc state by ordinal, e.g. 3 gives PLAYING; a value outside 0..7 falls
         * back to NOTHING_SPECIAL.
         */
        fun state(): OynaticiDurumu =
            OynaticiDurumu.entries.getOrElse(l.libvlc_media_player_get_state(mp)) { OynaticiDurumu.NOTHING_SPECIAL }
        fun time(): Long = l.libvlc_media_player_get_time(mp)
        fun length(): Long = l.libvlc_media_player_get_length(mp)
    }

    /** Video erişimcisi (boyut anlık görüntüsü, tarama satırı giderme modu ve en-boy oranı). */
    inner class Video internal constructor() {
        /** O anda çözülmüş video boyutu; video yoksa null. */
        fun videoDimension(): Dimension? {
            val g = IntByReference(); val y = IntByReference()
            // Queries video output 0; a failed call or a width of 0 gives null even if a height
            // was written.
            return if (l.libvlc_video_get_size(mp, 0, g, y) == 0 && g.value > 0) Dimension(g.value, y.value) else null
        }
        fun setDeinterlace(m: DeinterlaceMode?) { l.libvlc_video_set_deinterlace(mp, m?.ad) }
        fun setAspectRatio(oran: String?) { l.libvlc_video_set_aspect_ratio(mp, oran) }
    }

    /** Anlık görüntü erişimcisi (mevcut kareyi dosyaya kaydeder). */
    inner class Snapshots internal constructor() {
        /** Şu anki kareyi [f] dosyasına kaydeder. */
        fun save(f: File): Boolean = l.libvlc_video_take_snapshot(mp, 0, f.absolutePath, 0, 0) == 0
    }

    /** Alt resim erişimcisi (alt yazı izlerini yönetir ve bir alt yazı dosyasını yükler). */
    inner class Subpictures internal constructor() {
        fun trackDescriptions(): List<TrackDescription> = parcalar(l.libvlc_video_get_spu_description(mp))
        fun track(): Int = l.libvlc_video_get_spu(mp)
        fun setTrack(id: Int) { l.libvlc_video_set_spu(mp, id) }
        fun setSubTitleFile(yol: String) {
            // The path is turned into a file: URI because add_slave takes a location; 0 and the
            // final 1 are passed as the slave type and the select flag.
            l.libvlc_media_player_add_slave(mp, 0, File(yol).toURI().toString(), 1)
        }
        fun setDelay(us: Long) { l.libvlc_video_set_spu_delay(mp, us) }
    }

    /** Tam ekran erişimcisi (tam ekranı atanmış çerçeveye uygular). */
    inner class FullScreen internal constructor() {
        /**
         * Without a frame this does nothing, and isFullScreen then reports only what TamEkran
         * holds.
         */
        fun set(acik: Boolean) { cerceve?.let { tamEkran.ayarla(it, acik) } }
        fun isFullScreen(): Boolean = tamEkran.acik
    }

    /** Olay erişimcisi (durum değişikliği geri çağırmalarını kaydeder). */
    inner class Events internal constructor() {
        /**
         * Listeners are only added; each one is called on every reported state change until
         * release ends the poller.
         */
        fun addMediaPlayerEventListener(d: MediaPlayerEventAdapter) { dinleyiciler.add(d) }
    }

    // Alt erişimciler
    fun media(): Media = media
    /**
     * Each accessor returns the single instance created at construction.
     */
    fun audio(): Audio = audio
    fun controls(): Controls = controls
    fun status(): Status = status
    fun video(): Video = video
    fun snapshots(): Snapshots = snapshots
    fun subpictures(): Subpictures = subpictures
    fun fullScreen(): FullScreen = fullScreen
    fun events(): Events = events

    fun release() {
        // Second and later calls return at once; setting the flag also stops the poller at its
        // next check.
        if (birakildi) return
        birakildi = true
        // Each native step is wrapped on its own, so a failed stop still lets the player and the
        // media be freed.
        runCatching { l.libvlc_media_player_stop(mp) }
        runCatching { l.libvlc_media_player_release(mp) }
        medya?.let { runCatching { l.libvlc_media_release(it) } }
        // Clearing medya makes info return null from now on.
        medya = null
    }
}
