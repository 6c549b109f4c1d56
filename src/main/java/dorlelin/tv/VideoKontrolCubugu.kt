/*
 * Builds the player's bottom control bar as a Swing panel and drives it from the shared
 * `IptvModel` `m`. Button clicks call model methods directly, and menus are rebuilt from model
 * state on every click. A 400 ms Swing `Timer` polls the model through `guncelle` to refresh
 * icons, labels, slider positions and which buttons are visible, and to auto-hide the bar. Two
 * flags keep the polling from fighting the user: `surukleniyor` during a seek drag and
 * `sesGuncelleniyor` during programmatic volume updates. The owner must call `fareHareket` on
 * mouse movement, or the bar stays hidden in full screen.
 */
package dorlelin.tv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSlider
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.ToolTipManager

/**
 * Oynatıcı alt çubuğu: oynat/duraklat, geri sar, ileri sar, önceki/sonraki kanal, sessiz,
 * altyazı, hız, oran, tam ekran, ekran görüntüsü. Fare hareket edince açılır,
 * ``HAREKETSIZLIK_MS`` kadar hareketsizlikte gizlenir (tam ekranda). Düğmeler oynatılan içeriğe göre
 * periyodik olarak güncellenir: sarılabilir içerikte geri/ileri sar açık, canlıda ise
 * önceki/sonraki kanal düğmeleri görünür.
 */
internal class VideoKontrolCubugu(private val m: IptvModel) : JPanel(BorderLayout()) {

    /**
     * Fields initialise in declaration order, so both fonts must stay above the `dugme`,
     * `metinDugmesi` and `baslik` initialisers that read them.
     */
    private val simgeYazisi = Font("Segoe UI Symbol", Font.PLAIN, 17)
    private val yazi = Font("Segoe UI", Font.PLAIN, 13)

    // ── Üst satır: timeline / gezinme (yalnız sarılabilir içerikte görünür) ──────────────────────
    private val gecen = JLabel("00:00")
    private val toplam = JLabel("--:--")
    /**
     * The slider works in thousandths of the duration, not in milliseconds; for example, `sureMs`
     * 600000 with value 250 means 150000 ms.
     */
    private val sarma = JSlider(0, 1000, 0)
    private val sarmaSatiri = JPanel(BorderLayout(8, 0))

    // ── Alt satır: oynatma ──────────────────────────────────────────────────────────────────────
    private val oncekiKanal = dugme("⏮", "Önceki kanal (↑)") { m.kanalDegistir(-1) }
    private val geri = dugme("⏪", "10 saniye geri (←)") { m.sar(-10_000) }
    private val oynatDuraklat = dugme("❚❚", "Oynat / duraklat (Boşluk)") { m.duraklat() }
    private val ileri = dugme("⏩", "30 saniye ileri (→)") { m.sar(30_000) }
    private val sonrakiKanal = dugme("⏭", "Sonraki kanal (↓)") { m.kanalDegistir(1) }
    private val durdur = dugme("■", "Durdur ve pencereyi kapat") { m.durdur() }
    private val sesDugmesi = dugme("🔊", "Sessiz (M)") { m.sesiKapat() }
    /**
     * The starting value is clamped because the model's volume may fall outside the slider's
     * 0..100 range.
     */
    private val ses = JSlider(0, 100, m.ses.coerceIn(0, 100)).apply {
        isOpaque = false
        preferredSize = Dimension(110, 24)
        toolTipText = "Ses (fare tekerleği de olur)"
        // The guard stops `guncelle` from echoing its own slider sync back into `m.sesAyarla`.
        addChangeListener { if (!sesGuncelleniyor) m.sesAyarla(value) }
    }
    /**
     * This is true only while `guncelle` is writing the model volume into the slider.
     */
    private var sesGuncelleniyor = false
    private val baslik = JLabel("").apply { foreground = SOLUK_YAZI; font = yazi }
    // ── Sağ satır: görünüm / yardımcı ───────────────────────────────────────────────────────────
    private val altyaziDugmesi = metinDugmesi("Altyazı ▾", "Altyazı seç ya da dosyadan ekle")
    private val sesDiliDugmesi = metinDugmesi("Ses dili ▾", "Ses parçası (dil) seç")
    private val oranDugmesi = metinDugmesi("Oran ▾", "Görüntü oranı")
    private val hizDugmesi = metinDugmesi("1x ▾", "Oynatma hızı")
    private val bilgiDugmesi = dugme("ⓘ", "Kanal / akış bilgisi (I)") { m.osdGoster(true) }
    private val goruntuDugmesi = dugme("📷", "Ekran görüntüsü al") { m.ekranGoruntusu() }
    private val tamEkranDugmesi = dugme("⛶", "Tam ekran (F / çift tık), çıkmak için Esc") { m.tamEkranDegistir() }

    /**
     * This is true from mouse press to mouse release on the seek slider; while set, `guncelle`
     * neither overwrites the slider and time label nor hides the bar.
     */
    private var surukleniyor = false
    /**
     * This holds the time of the last mouse movement, which `guncelle` compares against
     * `HAREKETSIZLIK_MS` to decide on auto-hiding.
     */
    private var sonHareket = System.currentTimeMillis()

    init {
        // Açılır menüler ve ipuçları ağır (heavyweight) pencerelerle gösterilir.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false)
        ToolTipManager.sharedInstance().isLightWeightPopupEnabled = false
        background = ARKA
        border = BorderFactory.createEmptyBorder(4, 8, 6, 8)

        // Üst: zaman çizelgesi + süreler.
        sarmaSatiri.isOpaque = false
        listOf(gecen, toplam).forEach { it.foreground = YAZI; it.font = yazi }
        sarma.apply {
            isOpaque = false
            isFocusable = false
            toolTipText = "Sürükleyerek ileri / geri sar"
        }
        sarma.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!sarma.isEnabled) return
                surukleniyor = true
                // The thumb jumps to the click point in integer math; a 500 px wide slider clicked
                // at x 125 gives 125*1000/500 = 250. The model is only asked to seek on release.
                if (sarma.width > 0) sarma.value = (e.x * sarma.maximum / sarma.width).coerceIn(0, sarma.maximum)
            }
            override fun mouseReleased(e: MouseEvent) {
                if (!surukleniyor) return
                surukleniyor = false
                // Converts thousandths back to milliseconds; 600000*250/1000 = 150000. Nothing
                // seeks when the duration is unknown (zero or less).
                if (m.sureMs > 0) m.konumaGit(m.sureMs * sarma.value / sarma.maximum)
            }
        })
        sarma.addChangeListener {
            // During a drag, the elapsed label previews the target time instead of the playing
            // position.
            if (surukleniyor && m.sureMs > 0) gecen.text = sureYaz(m.sureMs * sarma.value / sarma.maximum)
        }
        sarmaSatiri.add(gecen, BorderLayout.WEST)
        sarmaSatiri.add(sarma, BorderLayout.CENTER)
        sarmaSatiri.add(toplam, BorderLayout.EAST)
        add(sarmaSatiri, BorderLayout.NORTH)

        // Alt: oynatma (sol) + görünüm (sağ).
        val sol = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { isOpaque = false }
        listOf(oncekiKanal, geri, oynatDuraklat, ileri, sonrakiKanal, durdur, sesDugmesi)
            .forEach { sol.add(it) }
        sol.add(ses)
        sol.add(Box(12))
        sol.add(baslik)

        val sag = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 2)).apply { isOpaque = false }
        listOf(hizDugmesi, altyaziDugmesi, sesDiliDugmesi, oranDugmesi,
            bilgiDugmesi, goruntuDugmesi, tamEkranDugmesi).forEach { sag.add(it) }

        hizDugmesi.addActionListener { menuAc(hizMenusu(), hizDugmesi) }
        altyaziDugmesi.addActionListener { menuAc(altyaziMenusu(), altyaziDugmesi) }
        sesDiliDugmesi.addActionListener { menuAc(sesDiliMenusu(), sesDiliDugmesi) }
        oranDugmesi.addActionListener { menuAc(oranMenusu(), oranDugmesi) }

        val alt = JPanel(BorderLayout()).apply { isOpaque = false }
        alt.add(sol, BorderLayout.CENTER)
        alt.add(sag, BorderLayout.EAST)
        add(alt, BorderLayout.CENTER)

        // The Swing timer fires on the event thread, so `guncelle` can touch the components
        // directly.
        Timer(400) { guncelle() }.start()
    }

    /** Fare kontrol alanında hareket etti → gizlenmeyi sıfırla. */
    fun fareHareket() {
        // Any movement resets the idle clock; the bar is re-shown and the parent re-laid out only
        // if it was hidden.
        sonHareket = System.currentTimeMillis()
        if (!isVisible) {
            isVisible = true
            parent?.revalidate()
        }
    }

    private fun guncelle() {
        val o = m.simdiki
        val sarilabilir = o?.sarilabilir == true
        // Live means a live item with no archive. With nothing playing (`o` null), the channel
        // buttons stay visible so the user can still switch channels.
        val canli = o?.tur == IcerikTuru.CANLI && o.arsiv == null
        oynatDuraklat.text = if (m.oynuyor) "❚❚" else "▶"
        geri.isVisible = sarilabilir
        ileri.isVisible = sarilabilir
        hizDugmesi.isVisible = sarilabilir
        // A speed of 1.5 shows as "1.5x ▾"; exactly 1 shows as "1x ▾" instead of "1.0x ▾".
        hizDugmesi.text = (if (m.hiz == 1f) "1x" else "${m.hiz}x") + " ▾"
        // Kanal gezinme yalnız canlı yayında anlamlı (film/bölümde kanal yok).
        oncekiKanal.isVisible = canli || o == null
        sonrakiKanal.isVisible = canli || o == null
        sesDugmesi.text = if (m.sessiz || m.ses == 0) "🔇" else "🔊"
        // Ses kaydırıcısını modelle senkron tut (M / tekerlek / başka kaynaktan değiştiyse).
        if (!ses.valueIsAdjusting && ses.value != m.ses.coerceIn(0, 100)) {
            sesGuncelleniyor = true
            ses.value = m.ses.coerceIn(0, 100)
            sesGuncelleniyor = false
        }
        tamEkranDugmesi.toolTipText =
            if (m.videoTamEkran) "Tam ekrandan çık (Esc)" else "Tam ekran (F / çift tık)"
        // Durum satırı: durum + bit hızı + çözünürlük (hangisi varsa, aralarına üç boşluk).
        baslik.text = listOf(
            m.durum.takeIf { it.isNotBlank() && it != "Oynatılıyor" },
            m.bitHizi.takeIf { it > 0 && m.oynuyor }?.let { "%.1f Mbps".format(Locale.US, it / 1000.0) },
            m.cozunurluk.takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString("   ")
        // The status turns red only when it starts with the failure text.
        baslik.foreground = if (m.durum.startsWith("Yayın açılamadı")) Color(255, 71, 87) else SOLUK_YAZI
        // Üst satır (timeline) yalnız sarılabilir içerikte.
        if (sarmaSatiri.isVisible != sarilabilir) {
            sarmaSatiri.isVisible = sarilabilir
            revalidate()
        }
        if (sarilabilir && !surukleniyor) {
            val sure = m.sureMs
            gecen.text = sureYaz(m.konumMs)
            toplam.text = if (sure > 0) sureYaz(sure) else "--:--"
            // Sarmayı desteklemeyen yayında timeline sürüklenmez; yalnız göstergedir.
            sarma.isEnabled = sure > 0 && !m.sarmaDesteklenmiyor
            // A position of 90000 ms in a 600000 ms item gives 90000*1000/600000 = 150. An unknown
            // duration parks the thumb at 0.
            sarma.value = if (sure > 0) (m.konumMs * sarma.maximum / sure).toInt().coerceIn(0, sarma.maximum) else 0
        }
        // Tam ekranda hareketsizlikle gizle (sürükleme sırasında gizleme yok).
        val gizle = m.videoTamEkran && System.currentTimeMillis() - sonHareket > HAREKETSIZLIK_MS && !surukleniyor
        if (isVisible == gizle) {
            isVisible = !gizle
            parent?.revalidate()
        }
    }

    private fun menuAc(menu: JPopupMenu, dugme: JButton) {
        // The negative y offset opens the menu above the button, because the bar sits at the
        // bottom of the window.
        menu.show(dugme, 0, -menu.preferredSize.height)
    }

    /**
     * Each menu is built fresh on every click, so checkmarks and delay values reflect the current
     * model state.
     */
    private fun altyaziMenusu(): JPopupMenu {
        val menu = JPopupMenu()
        val secili = m.altyazi()
        val liste = m.altyazilar()
        if (liste.isEmpty()) menu.add(JMenuItem("(altyazı yok)").apply { isEnabled = false })
        liste.forEach { (id, ad) ->
            menu.add(JMenuItem((if (id == secili) "✓ " else "    ") + ad).apply { addActionListener { m.altyaziSec(id) } })
        }
        menu.addSeparator()
        menu.add(JMenuItem("Dosyadan altyazı ekle (.srt)…").apply {
            addActionListener {
                // If the file chooser returns null, nothing happens.
                dosyaSec(false, baslik = "Altyazı dosyası seç")?.let { m.altyaziDosyasi(it) }
            }
        })
        // Altyazı gecikmesi: 250 ms adımlarla ayarlanır.
        menu.addSeparator()
        menu.add(JMenuItem("Altyazı gecikmesi: ${m.altyaziGecikme} ms").apply { isEnabled = false })
        menu.add(JMenuItem("    Altyazı geç gelsin  +250 ms").apply { addActionListener { m.altyaziGecikmeDegistir(250) } })
        menu.add(JMenuItem("    Altyazı erken gelsin  −250 ms").apply { addActionListener { m.altyaziGecikmeDegistir(-250) } })
        menu.add(JMenuItem("    Sıfırla").apply { addActionListener { m.altyaziGecikmeDegistir(0) } })
        return menu
    }

    private fun sesDiliMenusu(): JPopupMenu {
        val menu = JPopupMenu()
        val secili = m.sesParcasi()
        val liste = m.sesParcalari()
        if (liste.isEmpty()) menu.add(JMenuItem("(ses parçası yok)").apply { isEnabled = false })
        liste.forEach { (id, ad) ->
            menu.add(JMenuItem((if (id == secili) "✓ " else "    ") + ad).apply { addActionListener { m.sesParcasiSec(id) } })
        }
        // Ses gecikmesi (dudak senkronu): 100 ms adımlarla ayarlanır.
        menu.addSeparator()
        menu.add(JMenuItem("Ses gecikmesi (dudak senkronu): ${m.sesGecikme} ms").apply { isEnabled = false })
        menu.add(JMenuItem("    Ses geç gelsin  +100 ms").apply { addActionListener { m.sesGecikmeDegistir(100) } })
        menu.add(JMenuItem("    Ses erken gelsin  −100 ms").apply { addActionListener { m.sesGecikmeDegistir(-100) } })
        menu.add(JMenuItem("    Sıfırla").apply { addActionListener { m.sesGecikmeDegistir(0) } })
        return menu
    }

    private fun hizMenusu(): JPopupMenu {
        val menu = JPopupMenu()
        // The checkmark relies on exact float equality, so it appears only when `m.hiz` equals one
        // of these literals exactly.
        for (h in listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)) {
            val etiket = if (h == 1f) "Normal" else "${h}x"
            menu.add(JMenuItem((if (h == m.hiz) "✓ " else "    ") + etiket).apply { addActionListener { m.hizAyarla(h) } })
        }
        return menu
    }

    private fun oranMenusu(): JPopupMenu {
        val menu = JPopupMenu()
        for (r in listOf("Otomatik", "16:9", "4:3", "21:9", "16:10")) {
            // Aspect ratios are matched as plain strings against `m.oran`.
            menu.add(JMenuItem((if (r == m.oran) "✓ " else "    ") + r).apply { addActionListener { m.oranSec(r) } })
        }
        return menu
    }

    /** Bir işlevselliği temsil eden sembol butonu, ipucu + eylem + üzeri-gelince vurgu ile. */
    private fun dugme(simge: String, ipucu: String, eylem: () -> Unit): JButton = JButton(simge).apply {
        font = simgeYazisi
        toolTipText = ipucu
        bicimle()
        preferredSize = Dimension(42, 34)
        addActionListener { eylem() }
    }

    /** Ada dayalı (metin) buton — altyazı / hız / oran gibi adıyla anlaşılanlar için. */
    private fun metinDugmesi(metin: String, ipucu: String): JButton = JButton(metin).apply {
        font = yazi
        toolTipText = ipucu
        bicimle()
    }

    /**
     * Shared styling for both button kinds. Buttons are kept unfocusable so keyboard shortcuts
     * stay with the video window, and the mouse listener swaps the text colour on hover.
     */
    private fun JButton.bicimle() {
        foreground = YAZI
        background = ARKA_UST
        isFocusable = false
        isFocusPainted = false
        isBorderPainted = false
        isContentAreaFilled = true
        isOpaque = true
        horizontalAlignment = SwingConstants.CENTER
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        margin = Insets(2, 8, 2, 8)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { foreground = VURGU_RENGI }
            override fun mouseExited(e: MouseEvent) { foreground = YAZI }
        })
    }

    /**
     * An invisible spacer: a transparent panel `genislik` pixels wide and 1 pixel high, used to
     * push `baslik` away from the volume slider.
     */
    private fun Box(genislik: Int): JPanel = JPanel().apply { isOpaque = false; preferredSize = Dimension(genislik, 1) }

    private companion object {
        /**
         * Idle time in milliseconds before the full-screen bar hides; it is checked only on the
         * 400 ms ticks, so hiding can lag by up to one tick.
         */
        const val HAREKETSIZLIK_MS = 3000L
    }
}
