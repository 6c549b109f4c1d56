/*
 * Holds the player's observable settings as Compose state and owns a Swing window that hosts an
 * embedded VLC media player with a control bar docked beneath the video. Setup restores the saved
 * window bounds and routes every user action through shared methods: closing goes to videoyuKapat,
 * wheel scrolls go to sesAyarla, and mapped keys go to tus. Film details come from the profile's
 * Xtream client when the film has a stream id, and otherwise from an Xtream-style film address.
 * Window and component may be null, so each entry point returns early without them.
 */
package dorlelin.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.WindowConstants

class IptvModel {
    private val pencere: JFrame?

    var sessiz by mutableStateOf(false)

    var oran by mutableStateOf("Otomatik")

    var cozunurluk by mutableStateOf("Otomatik")

    var uykuBitis by mutableStateOf<Long?>(null)

    var hataSayac by mutableStateOf(0)

    var bitisSayac by mutableStateOf(0)

    var yenidenDeneme by mutableStateOf(0)

    var hiz by mutableStateOf(1f)

    var sesGecikme by mutableStateOf(0L)

    var altyaziGecikme by mutableStateOf(0L)

    var bitHizi by mutableStateOf(0)

    var sarmaDesteklenmiyor by mutableStateOf(false)
        private set

    var gorunenKanallar: List<Kanal> = emptyList()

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

    private val bilesen: EmbeddedMediaPlayerComponent?

    private val ayar: IptvAyarlar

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
        v.addMouseListener(pencereFareDinleyici(v, this))
        // Each wheel notch moves the volume by 5, and scrolling up gives a negative rotation, so a
        // rotation of -1 raises ses by 5.
        v.addMouseWheelListener { e -> sesAyarla(ses - e.wheelRotation * 5) }
        v.addMouseMotionListener(pencereFareHareketDinleyici(cubuk))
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

    private var osd: VideoOsd? = null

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

}
