/*
 * Shows desktop notifications for private messages and remote-connection requests, always doing
 * the work later on the Swing event thread. Each entry point decides whether the window is in
 * front, may ask the taskbar for attention, and shows a balloon through a tray icon created on
 * first use. sonKarsi holds the sender of the last message balloon, so a click on the tray icon
 * restores the window and opens that chat. Callers must set pencere and acikSohbet for suppression
 * and taskbar attention to work.
 */
package dorlelin.portal

import dorlelin.ekran.YerelAyar
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Sistem tepsisi bildirimleri.
 *
 *  1. Pencere öndeyse ve gelen mesaj açık olan sohbete aitse bildirim yok.
 *  2. Pencere önde değilse görev çubuğunda dikkat istenir; köşe balonu
 *     kullanıcı ayarı açıksa gösterilir.
 *
 * Uzaktan bağlantı isteği her zaman ses, görev çubuğu uyarısı ve tepsi
 * balonuyla bildirilir.
 */
object Bildirim {

    /** Pencere — dikkat istemek ve öne çıkarmak için. */
    @Volatile var pencere: java.awt.Window? = null

    /** Şu anda açık sohbetin karşı üyesi (yoksa null). */
    @Volatile var acikSohbet: String? = null

    /**
     * Built by tepsiSimgesi on first use and reused afterwards; only touched on the event thread.
     */
    private var tepsi: TrayIcon? = null
    /**
     * Set only by message balloons, so a click after a remote-request balloon still opens the last
     * message sender's chat.
     */
    private var sonKarsi: String? = null

    /** KULLANICI AYARI: köşe balonu gösterilsin mi? */
    var koseAcik: Boolean
        get() = YerelAyar.oku("mesaj_bildirim") != "0"
        set(v) {
            // Only a stored "0" turns the balloon off; any other value the getter reads counts as
            // on.
            YerelAyar.yaz("mesaj_bildirim", if (v) "1" else "0")
        }

    /** Kişiye özel mesaj geldi. */
    fun ozelMesaj(karsi: String, ad: String, metin: String) {
        SwingUtilities.invokeLater {
            runCatching {
                // 1) Pencere öndeyse ve o sohbet açıksa yapılacak bir şey yok.
                val p = pencere
                // In front means active and, for a Frame, not iconified; a window that is not a
                // Frame counts as in front when active. Example: an active Frame with the
                // ICONIFIED bit set gives false.
                val onde = (p?.isActive == true) && ((p as? java.awt.Frame)?.let { (it.extendedState and java.awt.Frame.ICONIFIED) == 0 } ?: true)
                // Both conditions are needed: a message from another member while the window is in
                // front still reaches the balloon step.
                if (onde && acikSohbet == karsi) return@runCatching

                // 2) Pencere önde değilse görev çubuğunda dikkat iste.
                runCatching {
                    // Kept in its own runCatching so a missing or failing taskbar feature does not
                    // skip the balloon.
                    if (!onde && p != null && java.awt.Taskbar.isTaskbarSupported()
                        && java.awt.Taskbar.getTaskbar().isSupported(java.awt.Taskbar.Feature.USER_ATTENTION_WINDOW)
                    ) java.awt.Taskbar.getTaskbar().requestWindowUserAttention(p)
                }

                // 3) Köşe balonu — KULLANICI AÇTIYSA.
                if (koseAcik) {
                    // Set before the balloon is shown so that clicking it navigates to this
                    // sender.
                    sonKarsi = karsi
                    // Line breaks become spaces and the text is cut to 180 characters, so a
                    // 300-character message shows only its first 180.
                    tepsiSimgesi()?.displayMessage(
                        ad,
                        metin.replace('\n', ' ').take(180),
                        TrayIcon.MessageType.NONE,
                    )
                }
            }
        }
    }

    /** Uzaktan bağlantı isteği: ses, görev çubuğu uyarısı ve tepsi balonu. */
    fun uzakIstek(ad: String) {
        SwingUtilities.invokeLater {
            runCatching {
                // Each step is wrapped separately so a failed beep or taskbar call still lets the
                // balloon appear.
                runCatching { java.awt.Toolkit.getDefaultToolkit().beep() }
                // Görev çubuğunda dikkat iste.
                pencere?.let { p ->
                    runCatching {
                        if (java.awt.Taskbar.isTaskbarSupported()
                            && java.awt.Taskbar.getTaskbar().isSupported(java.awt.Taskbar.Feature.USER_ATTENTION_WINDOW)
                        ) java.awt.Taskbar.getTaskbar().requestWindowUserAttention(p)
                    }
                }
                // Shown whatever koseAcik says and whether or not the window is in front.
                tepsiSimgesi()?.displayMessage(
                    "Uzaktan bağlantı isteği",
                    "$ad bu bilgisayara bağlanmak istiyor. Kabul etmezseniz 60 saniye sonra reddedilir.",
                    TrayIcon.MessageType.WARNING,
                )
            }
        }
    }

    private fun tepsiSimgesi(): TrayIcon? {
        tepsi?.let { return it }
        if (!SystemTray.isSupported()) return null
        // A null here (no tray support or no icon resource) makes callers skip the balloon, and
        // tepsi stays null so the next call tries again.
        val img = Thread.currentThread().contextClassLoader
            .getResourceAsStream("icon.png")?.use { ImageIO.read(it) } ?: return null
        val t = TrayIcon(img, "Ay Pro Portal")
        t.isImageAutoSize = true
        // balona (veya simgeye) tıklayınca sohbete git
        t.addActionListener { sohbeteGit() }
        // If adding fails, the exception reaches the caller's runCatching and tepsi is not cached.
        SystemTray.getSystemTray().add(t)
        tepsi = t
        return t
    }

    private fun sohbeteGit() {
        runCatching {
            val f = pencere as? java.awt.Frame
            f?.let {
                // Clears only the ICONIFIED bit, so other state bits such as maximized are kept.
                if ((it.extendedState and java.awt.Frame.ICONIFIED) != 0)
                    it.extendedState = it.extendedState and java.awt.Frame.ICONIFIED.inv()
                it.toFront(); it.requestFocus()
            }
            // Runs even when pencere is not a Frame; the filter (the sender) is null until a message balloon has
            // been shown.
            dorlelin.ekran.Gezinme.git(dorlelin.ekran.Kisim.SOHBET, filtre = sonKarsi)
        }
    }
}
