/*
 * Draws thermal label artwork for service jobs, second-hand devices and stock items in point units
 * on a Graphics2D. The artwork is either rendered into an enlarged one-bit bitmap for on-screen
 * preview or sent to a printer as a single page sized exactly to the label. servisEtiketiCizA
 * measures its content with servisIcerik over and over, dropping sections until a barcode fits,
 * and then draws once. The second-hand and stock drawers prepare the canvas with etiketHazirla,
 * draw a header with bantCiz, stack their blocks downward and finish with barkodCiz. The helpers
 * sigdir, yaz and genislik measure and draw text with the same fonts, so measured widths match
 * what is drawn. The only mutable shared state is the one-entry logo cache.
 */
package dorlelin.etiket

import dorlelin.Depolar
import dorlelin.TR
import dorlelin.hesap.FirmaDurumu
import dorlelin.tarihGoster
import dorlelin.tlKisa
import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import dorlelin.veri.desenMi
import dorlelin.veri.desenNoktalari
import dorlelin.veri.servisBarkodu
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.JobName
import javax.print.attribute.standard.MediaPrintableArea
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Points per millimetre: 72 points per inch divided by 25.4 mm per inch. A 50 mm width becomes
 * about 141.7 pt, which is the unit every drawer and the printer page use.
 */
private const val PT_MM = 72.0 / 25.4
/**
 * Same value under a shorter name, so sizes read as millimetres, e.g. `2.2 * MM` is 2.2 mm in
 * points.
 */
private const val MM = PT_MM   // 1 mm ≈ 2.83 pt
/**
 * One-entry cache keyed by the base64 logo text. It also stores a null image when decoding failed,
 * so a bad logo is not decoded again on every draw. It is shared by all calls in the process.
 */
private var logoOnbellegi: Pair<String, BufferedImage?>? = null

/** Standart servis etiketini çizer. */
fun etiketCiz(g: Graphics2D, s: Servis, a: EtiketAyar) = servisEtiketiCizA(g, s, a)

/** İkinci el cihaz etiketini çizer. */
fun ikinciElEtiketCiz(g: Graphics2D, e: IkinciEl, a: EtiketAyar, sec: IkinciElEtiketSecim) =
    ikinciElEtiketCizA(g, e, a, sec)

/** Stok etiketini kayıtlı seçimle çizer; fiyat isteğe bağlı eklenir. */
fun stokEtiketCiz(g: Graphics2D, s: Stok, a: EtiketAyar, fiyat: Boolean) =
    stokEtiketCizA(g, s, a, StokEtiketSecim.oku(Depolar.vt).copy(fiyat = fiyat))



/**
 * The stock label is drawn through stokEtiketCiz, which reads the saved selection on every call
 * and overrides only its price flag; the preview is enlarged twice by default.
 */
fun stokEtiketOnizleme(s: Stok, a: EtiketAyar, fiyat: Boolean, buyutme: Int = 2): BufferedImage =
    etiketOnizlemeGenel(a, buyutme) { g -> stokEtiketCiz(g, s, a, fiyat) }

/**
 * Prints with the same drawing as the preview; the print job name carries the stock code.
 */
fun stokEtiketYazdir(s: Stok, a: EtiketAyar, fiyat: Boolean) =
    etiketYazdirGenel(a, "Ürün etiketi ${s.kod}") { g -> stokEtiketCiz(g, s, a, fiyat) }

/**
 * Row height is 1.12 × the requested font size. It must match the `kullanilan * 1.12` advance in
 * the drawing loop, or the fitting test and the real layout would disagree.
 */
private fun etiketCizGenelSatirYuk(st: Satir): Double = st.boyut * 1.12

/**
 * Total text height is the top line height plus every remaining row.
 */
private fun etiketCizGenelMetinYuk(ustYuk: Double, satirlar: List<Satir>): Double =
    ustYuk + satirlar.sumOf { etiketCizGenelSatirYuk(it) }

/** Mevcut alana sığana kadar EN DÜŞÜK öncelikli satırı çıkarır. EN az yükseklik:
 *  barkod + rakam + kenarlar. */
private fun etiketCizGenel(
    g: Graphics2D,
    a: EtiketAyar,
    ustSag: String,
    satirlarGiris: List<Satir>,
    barkod: String,
) {
    val w = a.genMm * MM
    val h = a.yukMm * MM
    val kenar = 1.5 * MM
    // A 180° turn about the label centre: move the origin to the far corner, then rotate by π, so
    // coordinates 0..w, 0..h still cover the label but come out upside down.
    if (a.dondur) { g.translate(w, h); g.rotate(Math.PI) }
    // Antialiasing is off so edges stay pure black or white for a one-bit output. Fractional
    // metrics keep measured widths proportional at small point sizes.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
    // The label is painted white first. A new TYPE_BYTE_BINARY preview image starts black, and
    // anything not drawn must come out white.
    g.color = Color.WHITE
    g.fill(Rectangle2D.Double(0.0, 0.0, w, h))
    g.color = Color.BLACK

    val icGen = w - 2 * kenar
    // Yazı boyunu etiketin yüksekliği belirler — küçük etikette satırlar orantılı küçülür.
    val olcek = (a.yukMm / 30.0).coerceIn(0.8, 2.2).toFloat()
    // Works on a copy so removing rows never changes the caller's list.
    val satirlar = ArrayList(satirlarGiris)
    val ustBoyut = 6.5f * olcek
    val ustFont = Font("Arial", Font.BOLD, 1).deriveFont(ustBoyut)
    val ustYuk = ustBoyut * 1.15
    // Smallest bar height, 5.5 mm, that the row-dropping loop keeps free.
    val barkodMin = 5.5 * MM

    fun metinYuk() = etiketCizGenelMetinYuk(ustYuk, satirlar)
    val rakamBoyut = 6.5f * olcek
    // Removes the lowest-priority row until the barcode space reaches barkodMin; minBy takes the
    // first row on ties. At least one row always stays, even if the barcode still cannot fit.
    // Example for a 30 mm label at scale 1: 85.04 − 8.50 margins − 7.48 top line − 7.15 digits
    // leaves 61.9 pt, so rows may total 46.3 pt, which is five rows of size 8.
    while (satirlar.size > 1 && h - 2 * kenar - metinYuk() - rakamBoyut * 1.1 < barkodMin) {
        val out = satirlar.minBy { it.oncelik }
        satirlar.remove(out)
    }

    var y = kenar
    g.font = ustFont
    // The ustSag text is centred on the full label width, not placed on the right.
    val noGen = g.fontMetrics.stringWidth(ustSag)
    g.drawString(ustSag, ((w - noGen) / 2).toFloat(), (y + ustBoyut).toFloat())
    y += ustYuk
    g.stroke = BasicStroke((0.6f))
    // Rule drawn just above the first row, at 5% of the top font size above y.
    g.draw(Line2D.Double(kenar, y - ustBoyut * 0.05, w - kenar, y - ustBoyut * 0.05))

    for (st in satirlar) {
        val f = Font("Arial", if (st.kalin) Font.BOLD else Font.PLAIN, 1).deriveFont(st.boyut)
        val metin = st.metin
        // yaziSigdir returns the requested size, not the shrunk one, so every row advances by the
        // same amount the fitting loop assumed.
        val kullanilan = yaziSigdir(g, metin, f, icGen, kenar, y + st.boyut)
        y += kullanilan * 1.12
    }

    // The drawing code only reads this module string for '1' characters, which become bars; every
    // other character is left as white space.
    val mod = Code128.moduller(barkod)
    // One printer dot in points, e.g. 203 dpi gives about 0.355 pt.
    val noktaPt = 72.0 / a.dpi
    // Ten modules of quiet zone on each side are reserved in the width calculation. They are not
    // drawn, because the white background already covers them.
    val sessiz = 10
    val toplamModul = mod.length + 2 * sessiz
    // Module width is a whole number of printer dots, so every bar lands on dot boundaries.
    // Example: 47 mm inner width is 133.2 pt; 90 modules + 20 quiet is 110 × 0.355 = 39.0 pt;
    // 133.2 / 39.0 floors to 3, so a module is 1.065 pt. If even one dot per module is too wide,
    // the check below fails and the width is squeezed to a fractional icGen / toplamModul.
    val katsayi = floor(icGen / (toplamModul * noktaPt)).coerceAtLeast(1.0)
    val modulPt = if (katsayi * toplamModul * noktaPt <= icGen) katsayi * noktaPt else icGen / toplamModul
    val barkodGen = mod.length * modulPt
    // Centres the bars alone; the quiet zones fall equally on both sides.
    val x0 = (w - barkodGen) / 2
    val rakamFont = Font("Arial", Font.PLAIN, 1).deriveFont(rakamBoyut)
    // Bars run from 1.6 pt below the last row down to just above the digit line.
    val barkodUst = y + 1.6
    val barkodAlt = h - kenar - rakamBoyut * 1.05
    // Barkoda en az 3 mm kalmazsa ne çubuklar ne rakamlar basılır.
    if (barkodAlt - barkodUst >= 3.0 * MM) {
        var i = 0
        // Each run of consecutive '1' modules is filled as one rectangle, so neighbouring modules
        // of one bar leave no hairline gap.
        while (i < mod.length) {
            if (mod[i] == '1') {
                var j = i; while (j < mod.length && mod[j] == '1') j++
                g.fill(Rectangle2D.Double(x0 + i * modulPt, barkodUst, (j - i) * modulPt, barkodAlt - barkodUst))
                i = j
            } else i++
        }
        g.font = rakamFont
        val rg = g.fontMetrics.stringWidth(barkod)
        // Digits are centred, with the baseline a tenth of their size above the bottom margin.
        g.drawString(barkod, ((w - rg) / 2).toFloat(), (h - kenar - rakamBoyut * 0.10).toFloat())
    }
}

/** Yazı alana sığmıyorsa fontu en çok %70'ine kadar küçültür. En küçük halde de
 *  sığmıyorsa sondan kırpar ve "…" koyar; yazıyı alana ortalar. Başlangıç fontunun
 *  boyunu döndürür. */
private fun yaziSigdir(g: Graphics2D, metin: String, font: Font, gen: Double, x: Double, taban: Double): Double {
    // Shrinks in 0.5 pt steps while the text is too wide and the size is still above 70%. A 10 pt
    // font stops at 7 pt at the latest; a 9.2 pt font can end at 6.2 pt, one step under its 6.44
    // limit.
    var f = font
    var fm = g.getFontMetrics(f)
    val enKucuk = font.size2D * 0.7f
    while (fm.stringWidth(metin) > gen && f.size2D > enKucuk) {
        f = f.deriveFont(f.size2D - 0.5f); fm = g.getFontMetrics(f)
    }
    var t = metin
    if (fm.stringWidth(t) > gen) {
        // Drops one character at a time until the text plus "…" fits. If nothing fits, only "…" is
        // left, and it can still be wider than the area.
        while (t.isNotEmpty() && fm.stringWidth("$t…") > gen) t = t.dropLast(1)
        t += "…"
    }
    g.font = f
    // The centring gap is clamped at zero, so text wider than the area starts at x instead of left
    // of it.
    val bosluk = ((gen - fm.stringWidth(t)) / 2).coerceAtLeast(0.0)
    g.drawString(t, (x + bosluk).toFloat(), taban.toFloat())
    // Returns the caller's starting size, so the line advance does not depend on how much the text
    // shrank.
    return font.size2D.toDouble()
}

/** Ekranda gösterilecek büyütülmüş önizleme. */
fun etiketOnizleme(s: Servis, a: EtiketAyar, buyutme: Int = 3): BufferedImage =
    etiketOnizlemeGenel(a, buyutme) { g -> etiketCiz(g, s, a) }

/** Cihaz etiketini ekranda gösterilecek boyutta üretir. */
fun ikinciElEtiketOnizleme(e: IkinciEl, a: EtiketAyar, sec: IkinciElEtiketSecim, buyutme: Int = 2): BufferedImage =
    etiketOnizlemeGenel(a, buyutme) { g -> ikinciElEtiketCiz(g, e, a, sec) }

/**
 * Bitmap at printer resolution: olcek turns points into dots. A 50×30 mm label at 203 dpi is
 * 141.73 × 2.819 → 399 by 85.04 × 2.819 → 239 pixels after truncation, and never less than 1.
 */
private fun etiketOnizlemeGenel(a: EtiketAyar, buyutme: Int, ciz: (Graphics2D) -> Unit): BufferedImage {
    val olcek = a.dpi / 72.0
    val gen = (a.genMm * MM * olcek).toInt().coerceAtLeast(1)
    val yuk = (a.yukMm * MM * olcek).toInt().coerceAtLeast(1)
    // A one-bit image, so the preview shows exactly the black and white the label gets, with no
    // grey.
    val img = BufferedImage(gen, yuk, BufferedImage.TYPE_BYTE_BINARY)
    val g = img.createGraphics()
    // After scaling, the drawers work in points as they do on the printer page.
    g.transform(AffineTransform.getScaleInstance(olcek, olcek))
    ciz(g)
    g.dispose()
    // A factor of 1 or less returns the raw one-bit image unchanged.
    if (buyutme <= 1) return img
    val b = BufferedImage(gen * buyutme, yuk * buyutme, BufferedImage.TYPE_INT_RGB)
    val g2 = b.createGraphics()
    // Nearest-neighbour scaling turns each printer dot into a sharp square block instead of a
    // blurred one.
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
    g2.drawImage(img, 0, 0, gen * buyutme, yuk * buyutme, null)
    g2.dispose()
    return b
}

/** Sistemdeki yazıcılar. */
fun yazicilar(): List<String> =
    try {
        // Any lookup failure gives an empty list, so callers get no printers instead of an
        // exception.
        PrintServiceLookup.lookupPrintServices(null, null).map { it.name }
    } catch (e: Exception) { emptyList() }

/** Yazıcı listesinde etiket yazıcısını tahmin eder. Bulamazsa null — kullanıcı elle seçer. */
fun etiketYazicisiTahmin(liste: List<String>): String? {
    // Hints are matched as lowercase substrings of the printer name. The first printer in list
    // order whose name contains any hint wins, so the order of the input list decides between
    // several matches.
    val ipucu = listOf("xprinter", "xp-", "zebra", "zd", "gk420", "tsc", "godex", "argox", "label", "etiket", "barkod",
        "barcode", "tt0", "4barcode", "rongta", "hprt", "brother ql")
    return liste.firstOrNull { y -> ipucu.any { y.lowercase().contains(it) } }
}

/** Servis etiketini yazıcıya basar; adet ayardaki kopyadan gelir. */
fun etiketYazdir(s: Servis, a: EtiketAyar) = etiketYazdirGenel(a, "Servis etiketi ${s.id}") {
    g -> etiketCiz(g, s, a)
}

/**
 * Copy count is taken from a.kopya inside etiketYazdirGenel; the job name carries the device code.
 */
fun ikinciElEtiketYazdir(e: IkinciEl, a: EtiketAyar, sec: IkinciElEtiketSecim) =
    etiketYazdirGenel(a, "Cihaz etiketi ${e.kod}") { g -> ikinciElEtiketCiz(g, e, a, sec) }

/** Ortak yazdırma: yazıcıyı seçer, kağıdı etiket boyuna ayarlar ve çizimi basar. */
private fun etiketYazdirGenel(a: EtiketAyar, isAdi: String, ciz: (Graphics2D) -> Unit) {
    // Seçilen yazıcı yoksa sistem varsayılanına düşer.
    val servisler = PrintServiceLookup.lookupPrintServices(null, null)
    // Printer choice: exact name match with a.yazici, then the system default; with neither,
    // error() throws IllegalStateException with the message.
    val ps = servisler.firstOrNull { it.name == a.yazici }
        ?: PrintServiceLookup.lookupDefaultPrintService()
        ?: error("Yazıcı bulunamadı. Etiket yazıcısının sürücüsü kurulu olmalı.")

    val w = a.genMm * MM
    val h = a.yukMm * MM
    val job = PrinterJob.getPrinterJob()
    job.setPrintService(ps)
    job.setJobName(isAdi)
    val kagit = Paper()
    // The sheet is exactly the label size, and the imageable area is the whole sheet starting at
    // 0,0. The drawer's point coordinates therefore map directly onto the label edges.
    kagit.setSize(w, h); kagit.setImageableArea(0.0, 0.0, w, h)   // sıfır kenar
    val format = PageFormat()
    format.paper = kagit
    // Portrait keeps the job from rotating the Graphics; a turned label is handled only by
    // a.dondur inside the drawer.
    format.orientation = PageFormat.PORTRAIT
    // Only page index 0 exists, so each copy is a single label.
    job.setPrintable({ g, _, sayfa ->
        if (sayfa > 0) Printable.NO_SUCH_PAGE
        else { ciz(g as Graphics2D); Printable.PAGE_EXISTS }
    }, format)
    val set = HashPrintRequestAttributeSet()
    // Copies are clamped to 1..5: 0 or negative gives 1, and 8 gives 5.
    set.add(Copies(a.kopya.coerceIn(1, 5)))
    set.add(JobName(isAdi, null))
    // Repeats the zero-margin printable area in millimetres as a request attribute, next to the
    // Paper setup.
    set.add(MediaPrintableArea(
        0f, 0f, a.genMm.toFloat(), a.yukMm.toFloat(), MediaPrintableArea.MM))
    // No exception is caught here; a PrinterException from print reaches the caller.
    job.print(set)
}

/** SVG yol verisini verilen konuma, boy x boy kutuya oturtarak doldurur. */
private fun simgeCiz(g: Graphics2D, d: String, x: Double, y: Double, boy: Double, renk: Color = Color.BLACK) {
    // The path is moved to (x, y) and then scaled by boy/24, so path point (24, 24) lands at (x +
    // boy, y + boy).
    val t = AffineTransform()
    t.translate(x, y)
    t.scale(boy / 24.0, boy / 24.0)   // simgeler 24 birimlik kutuda
    // The previous colour is saved and restored, so callers keep their colour after drawing an
    // icon.
    val eski = g.color
    g.color = renk
    g.fill(t.createTransformedShape(SvgYol.yol(d)))
    g.color = eski
}

/** Aksesuarı etikette sığacak kısa adına çevirir. */
fun aksesuarKisa(a: String): String =
    when (a.trim().lowercase(TR)) {
        "şarj aleti", "şarj cihazı" -> "Şarj"
        "sim kart" -> "SIM"
        "hafıza kartı" -> "Hafıza"
        else -> a.trim()
    }

/**
 * Serbest metin alanından aksesuar listesi üretir: "Şarj, Kılıf" → ["Şarj","Kılıf"].
 * Virgül, noktalı virgül veya satır başı ayracı kabul eder.
 */
fun aksesuarListesi(metin: String): List<String> =
    metin.split(',', ';', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/** İlk iki kelimenin baş harfleri; tek kelimede ilk iki harf, hiç kelime yoksa "AY". */
private fun bas2(firma: String): String {
    // Splits on runs of whitespace; the filter drops the empty piece that a blank input leaves.
    val p = firma.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        // With no words, the fixed "AY" is used.
        p.isEmpty() -> "AY"
        // A single word gives its first two characters upper-cased, e.g. "Tekno" → "TE"; two or
        // more words give the first letters of the first two, e.g. "Mavi Ekran" → "ME".
        p.size == 1 -> p[0].take(2).uppercase(TR)
        else -> (p[0].take(1) + p[1].take(1)).uppercase(TR)
    }
}

/**
 * Builds a 1 pt font and derives the float size, so fractional sizes like 7.8 pt keep their
 * fraction.
 */
private fun font(boy: Double, kalin: Boolean, aralik: Double = 0.0): Font {
    val f = Font("Arial", if (kalin) Font.BOLD else Font.PLAIN, 1).deriveFont(boy.toFloat())
    // Non-zero aralik adds letter spacing through TextAttribute.TRACKING, given as a fraction of
    // the font size.
    return if (aralik == 0.0) f else f.deriveFont(mapOf(TextAttribute.TRACKING to aralik))
}

/** Yazıyı verilen genişliğe sığdırır: önce fontu küçültür, en küçük halde de sığmıyorsa keser ve "…" koyar.
 *  Döner: yazıyı çizmeye hazır font + (gerekirse kırpılmış) metin. */
private fun sigdir(
    g: Graphics2D, metin: String, f0: Font, gen: Double, enAz: Double = 0.7,
): Pair<Font, String> {
    // Returns the font and the text the caller must draw with; drawing the returned text with any
    // other font breaks the fit.
    var f = f0
    var fm = g.getFontMetrics(f)
    // The lower size limit is the fraction enAz of the starting size.
    val sinir = f0.size2D * enAz
    // Finer 0.25 pt steps than yaziSigdir. Starting at 8 pt with enAz 0.7 (limit 5.6), 5.75 is
    // still above the limit, so the loop stops at 5.5 pt.
    while (fm.stringWidth(metin) > gen && f.size2D > sinir) {
        f = f.deriveFont(f.size2D - 0.25f)
        fm = g.getFontMetrics(f)
    }
    var t = metin
    if (fm.stringWidth(t) > gen) {
        while (t.isNotEmpty() && fm.stringWidth("$t…") > gen) t = t.dropLast(1)
        // Trailing spaces are trimmed before the ellipsis is added, so a cut never leaves "word
        // …".
        t = t.trimEnd() + "…"
    }
    return f to t
}

/** Yazıyı taban çizgisinden, verilen rengiyle çizer. */
private fun yaz(g: Graphics2D, metin: String, f: Font, x: Double, taban: Double,
                renk: Color = Color.BLACK) {
    // The font stays set after the call, but the colour always goes back to black, so later fills
    // default to black whatever renk was.
    g.color = renk; g.font = f
    g.drawString(metin, x.toFloat(), taban.toFloat())
    g.color = Color.BLACK
}

/** Yazının genişliği — sağa/ortaya yaslamak için. Ölçerken çizmenin aynı fontla olması şart. */
private fun genislik(g: Graphics2D, metin: String, f: Font): Double =
    g.getFontMetrics(f).stringWidth(metin).toDouble()

/** Kilit desenini 3x3 noktalı kutuya çizer; desenin ilk noktası halka olarak işaretlenir. */
private fun desenCiz(g: Graphics2D, noktalar: List<Int>, x: Double, y: Double, b: Double) {
    // b is the side of the square box. The stroke is b/30 and the outline is inset by half of it
    // (b/60), so the whole stroke stays inside the box.
    g.color = Color.BLACK
    g.stroke = BasicStroke((b / 30).toFloat())
    g.draw(RoundRectangle2D.Double(x + b / 60, y + b / 60, b - b / 30, b - b / 30, b / 4, b / 4))

    // Nodes 1..9 are numbered row by row on a 3×3 grid, each cell b/3 wide. Node 5 maps to the
    // centre (x + b/2, y + b/2), and node 7 to the left column of the bottom row.
    fun m(n: Int): Pair<Double, Double> {
        val h = b / 3
        return x + ((n - 1) % 3) * h + h / 2 to y + ((n - 1) / 3) * h + h / 2
    }
    // Connecting lines need at least two points; a single point shows only its ring.
    if (noktalar.size > 1) {
        val yol = Path2D.Double()
        noktalar.forEachIndexed { i, n -> val (px, py) = m(n)
            if (i == 0) yol.moveTo(px, py) else yol.lineTo(px, py) }
        g.stroke = BasicStroke((b / 15).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(yol)
    }
    // Dot radius marks the role of each node: the start point b/10, other visited points b/15,
    // unused points b/26.
    for (n in 1..9) {
        val (px, py) = m(n)
        val r = when {
            noktalar.firstOrNull() == n -> b / 10
            noktalar.contains(n) -> b / 15
            else -> b / 26
        }
        g.color = Color.BLACK
        g.fill(Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r))
        // The start point gets a white centre of radius b/22, which turns its dot into a ring.
        if (noktalar.firstOrNull() == n) {
            val r2 = b / 22
            g.color = Color.WHITE
            g.fill(Ellipse2D.Double(px - r2, py - r2, 2 * r2, 2 * r2))
            g.color = Color.BLACK
        }
    }
}

// MARK: Etiket bölümleri

/** Servis etiketinin içeriğini (bant, müşteri, telefon/tarih, cihaz/arıza/kilit, aksesuar/ödeme)
 *  yerleştirir. `ciz` false ise yalnızca ölçer; içeriğin bittiği y'yi döndürür. */
private fun servisIcerik(g: Graphics2D, s: Servis, a: EtiketAyar, b: Bolumler, ciz: Boolean, w: Double,
                         k: Double): Double {
    // k scales every size, and all margins and fonts below are multiplied by it.
    val siyah = Color.BLACK
    val beyaz = Color.WHITE
    val kenar = 2.2 * MM * k
    val icGen = w - 2 * kenar
    // bantCiz gets the same ciz flag, so a measuring pass draws no band and still returns the y
    // below it.
    var y = bantCiz(g, a, w, k, "NO ${s.id}", ciz)

    // A blank customer name becomes "(isimsiz)". The name is upper-cased and may shrink to 72%
    // before it is cut with "…".
    val (af, at) = sigdir(g, s.musteri.ifBlank { "(isimsiz)" }.uppercase(TR), font(11.2 * k, true, 0.01), icGen, 0.72)
    if (ciz) yaz(g, at, af, kenar, y + af.size2D * 0.8)
    // Advances by the size sigdir chose. sigdir returns the same result in both passes, so
    // measuring and drawing reach the same y.
    y += af.size2D * 0.98

    // Each optional section needs three things: its Bolumler flag (the fitting pass), its
    // EtiketAyar flag (the user setting) and non-blank data.
    val telVar = b.tel && a.telefon && s.telefon.isNotBlank()
    val tarihVar = b.tarih && a.tarih
    if (telVar || tarihVar) {
        val tf = font(7.8 * k, true)
        val df = font(6.8 * k, true)
        val ib = 7.6 * k
        // Phone on the left and date on the right share one baseline.
        val taban = y + tf.size2D * 0.95
        if (ciz) {
            if (telVar) {
                simgeCiz(g,
                    "M6.62 10.79c1.44 2.83 3.76 5.14 6.59 6.59l2.2-2.2c.27-.27.67-.36 1.02-.24 1.12.37 2.33.57 3.57.57.55 0 1 .45 1 1V20c0 .55-.45 1-1 1-9.39 0-17-7.61-17-17 0-.55.45-1 1-1h3.5c.55 0 1 .45 1 1 0 1.25.2 2.45.57 3.57.11.35.03.74-.25 1.02l-2.2 2.2z",
                    kenar - 0.4 * k, taban - ib * 0.86, ib)
                yaz(g, s.telefon, tf, kenar + ib + 1.2 * MM * k, taban)
            }
            if (tarihVar) {
                val dt = tarihGoster(s.tarih)
                // The date is right-aligned: its width is measured first, x = w − kenar − width,
                // and its icon goes to the left of it.
                val dg = genislik(g, dt, df)
                yaz(g, dt, df, w - kenar - dg, taban)
                simgeCiz(g,
                    "M19 4h-1V2h-2v2H8V2H6v2H5c-1.11 0-2 .9-2 2v14c0 1.1.89 2 2 2h14c1.1 0 2-.9 2-2V6c0-1.1-.9-2-2-2zm0 16H5V9h14v11z",
                    w - kenar - dg - ib * 0.85 - 0.8 * MM * k, taban - ib * 0.8, ib * 0.85)
            }
        }
        // Advances by 1.25 × the phone font whether one or both items are present.
        y += tf.size2D * 1.25
    }

    val cihazVar = b.cihaz && a.cihaz && s.cihaz.isNotBlank()
    val arizaVar = b.ariza && a.ariza && s.ariza.isNotBlank()
    val desen = if (desenMi(s.sifre)) desenNoktalari(s.sifre) else emptyList()
    // The lock box appears for a pattern that yields at least one point, or for any non-blank text
    // that is not a pattern.
    val kilitVar = b.kilit && a.sifre && s.sifre.isNotBlank() && (desen.isNotEmpty() || !desenMi(s.sifre))
    if (cihazVar || arizaVar || kilitVar) {
        if (ciz) {
            g.color = siyah
            g.stroke = BasicStroke((0.28 * MM * k).toFloat())
            g.draw(Line2D.Double(kenar, y + 0.6 * MM * k, w - kenar, y + 0.6 * MM * k))
        }
        // The block starts 1.5 mm·k below the separator, in both passes.
        y += 1.5 * MM * k
        val blokUst = y
        var kutuG = 0.0
        var kutuY = 0.0
        val sifreMetni = s.sifre.trim()
        val kbf = font(7.6 * k, true, 0.04)
        val ketf = font(4.4 * k, true, 0.08)
        // Box size: a pattern gets a 7.6 mm·k square. A text password gets the wider of the
        // password and the "ŞİFRE" label plus icon, with 2.4 mm·k padding, capped at 42% of the
        // inner width (k = 1, 50 mm label: 45.6 mm × 0.42 = 19.15 mm) and 6 mm·k tall.
        if (kilitVar) {
            if (desen.isNotEmpty()) {
                kutuG = 7.6 * MM * k
                kutuY = kutuG
            } else {
                kutuG = max(genislik(g, sifreMetni, kbf), genislik(g, "ŞİFRE", ketf) + 3.6 * k) + 2.4 * MM * k
                kutuG = min(kutuG, icGen * 0.42)
                kutuY = 6.0 * MM * k
            }
        }
        // The left column loses the box width plus a 1.6 mm·k gap only when a box exists.
        val solGen = icGen - (if (kutuG > 0.0) kutuG + 1.6 * MM * k else 0.0)
        var ly = blokUst
        if (cihazVar) {
            val cf = font(8.4 * k, true)
            val ib = 8.0 * k
            // Colour is appended after " · " only when present; the text shrinks to 75% before it
            // is cut.
            val (cff, ct) = sigdir(g, s.cihaz + (if (s.renk.isNotBlank()) " · ${s.renk}" else ""),
                cf, solGen - ib - 1.2 * MM * k, 0.75)
            val taban = ly + cff.size2D * 0.9
            if (ciz) {
                simgeCiz(g,
                    "M17 1.01L7 1c-1.1 0-2 .9-2 2v18c0 1.1.9 2 2 2h10c1.1 0 2-.9 2-2V3c0-1.1-.9-1.99-2-1.99zM17 19H7V5h10v14z",
                    kenar - 0.3 * k, taban - ib * 0.88, ib)
                yaz(g, ct, cff, kenar + ib + 1.0 * MM * k, taban)
            }
            ly += cff.size2D * 1.18
        }
        if (arizaVar) {
            val rf = font(7.4 * k, true)
            val ib = 7.4 * k
            // Line breaks in the fault text become spaces, so it stays on a single line.
            val (rff, rt) = sigdir(g, s.ariza.replace('\n', ' '), rf, solGen - ib - 1.2 * MM * k, 0.8)
            val taban = ly + rff.size2D * 0.9
            if (ciz) {
                simgeCiz(g,
                    "M22.7 19l-9.1-9.1c.9-2.3.4-5-1.5-6.9-2-2-5-2.4-7.4-1.3L9 6 6 9 1.6 4.7C.4 7.1.9 10.1 2.9 12.1c1.9 1.9 4.6 2.4 6.9 1.5l9.1 9.1c.4.4 1 .4 1.4 0l2.3-2.3c.5-.4.5-1.1.1-1.4z",
                    kenar, taban - ib * 0.85, ib)
                yaz(g, rt, rff, kenar + ib + 1.2 * MM * k, taban)
            }
            ly += rff.size2D * 1.22
        }
        // The box is drawn only in the drawing pass, but its height still counts in the measuring
        // pass through kutuY in the final y.
        if (kilitVar && ciz) {
            val kx = w - kenar - kutuG
            // When the left column is taller than the box, the box is centred against it;
            // otherwise it is top-aligned with the block.
            val ky = blokUst + max(0.0, (ly - blokUst - kutuY) / 2)
            if (desen.isNotEmpty()) {
                desenCiz(g, desen, kx, ky, kutuG)
            } else {
                g.color = siyah
                g.stroke = BasicStroke((0.28 * MM * k).toFloat())
                g.draw(RoundRectangle2D.Double(kx, ky, kutuG, kutuY, 1.8 * MM * k, 1.8 * MM * k))
                val ib = 3.2 * k
                val et = "ŞİFRE"
                // Combined width of icon, gap and label, used to centre the pair inside the box.
                val eg = genislik(g, et, ketf) + ib + 0.6 * k
                simgeCiz(g,
                    "M18 8h-1V6c0-2.76-2.24-5-5-5S7 3.24 7 6v2H6c-1.1 0-2 .9-2 2v10c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V10c0-1.1-.9-2-2-2zm-6 9c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2zm3.1-9H8.9V6c0-1.71 1.39-3.1 3.1-3.1 1.71 0 3.1 1.39 3.1 3.1v2z",
                    kx + (kutuG - eg) / 2, ky + 0.8 * MM * k, ib)
                yaz(g, et, ketf, kx + (kutuG - eg) / 2 + ib + 0.6 * k, ky + 0.8 * MM * k + ib * 0.85)
                // The password may shrink to 60% of the box font before it is cut.
                val (sff, st) = sigdir(g, sifreMetni, kbf, kutuG - 1.6 * MM * k, 0.6)
                yaz(g, st, sff, kx + (kutuG - genislik(g, st, sff)) / 2, ky + kutuY - 1.0 * MM * k)
            }
        }
        // The block ends at whichever is lower, the left column or the box, plus 0.6 mm·k.
        y = max(ly, blokUst + kutuY) + 0.6 * MM * k
    }

    // Accessories are split from the free text and shortened for the label.
    val aks = if (b.aks && a.aksesuar) aksesuarListesi(s.aksesuar).map { aksesuarKisa(it) } else emptyList()
    // Counts as paid only with a positive fee fully covered. A fee of 1500 with 500 received is
    // unpaid; a fee of 0 is never "paid".
    val odendi = s.ucret > 0L && s.alinan >= s.ucret
    // The payment box shows when enabled and any amount is non-zero. A fee of 0 with 200 received
    // shows the received amount instead of the remaining one.
    val odemeVar = a.odeme && (s.ucret > 0L || s.alinan > 0L)
    if (aks.isNotEmpty() || odemeVar) {
        // A single row of height satirH; orta is its vertical centre, shared by pills and the
        // payment box.
        val satirH = 4.4 * MM * k
        val orta = y + satirH / 2
        var odemeG = 0.0
        if (odemeVar) {
            val pf = font(6.8 * k, true, 0.02)
            val ib = 6.2 * k
            val pad = 1.4 * MM * k
            if (odendi) {
                val t = "ÖDENDİ"
                // Width of the filled box: check icon, gap, text and padding on both sides.
                odemeG = ib + 0.8 * k + genislik(g, t, pf) + 2 * pad
                val px = w - kenar - odemeG
                if (ciz) {
                    g.color = siyah
                    g.fill(RoundRectangle2D.Double(px, orta - satirH / 2, odemeG, satirH, 1.6 * MM * k, 1.6 * MM * k))
                    simgeCiz(g, "M9 16.17L4.83 12l-1.42 1.41L9 19 21 7l-1.41-1.41z", px + pad, orta - ib / 2, ib, beyaz)
                    yaz(g, t, pf, px + pad + ib + 0.8 * k, orta + pf.size2D * 0.36, beyaz)
                }
            } else {
                // The remaining amount never goes negative: 1500 − 2000 gives 0.
                val kalan = (s.ucret - s.alinan).coerceAtLeast(0L)
                val ana = if (s.ucret > 0L) "KALAN  ${tlKisa(kalan)}" else "ALINAN  ${tlKisa(s.alinan)}"
                // The small upper line appears only when the fee setting is on and a fee exists.
                // removeSuffix strips a trailing " TL" only if tlKisa's text ends with it.
                val ust = if (a.ucret && s.ucret > 0L)
                    "Ücret ${tlKisa(s.ucret).removeSuffix(" TL")} · Alınan ${tlKisa(s.alinan).removeSuffix(" TL")}"
                else null
                val uf = font(4.6 * k, true)
                odemeG = max(genislik(g, ana, pf), if (ust != null) genislik(g, ust, uf) else 0.0) + 2 * pad
                // The payment box is capped at 62% of the inner width, and its texts are shrunk
                // inside that width.
                odemeG = min(odemeG, icGen * 0.62)
                // With the upper line the box is 35% taller and reaches below the row; the extra
                // height is added to y further down.
                val ph = if (ust != null) satirH * 1.35 else satirH
                val px = w - kenar - odemeG
                if (ciz) {
                    g.color = siyah
                    g.stroke = BasicStroke((0.3 * MM * k).toFloat())
                    g.draw(RoundRectangle2D.Double(px, orta - satirH / 2, odemeG, ph, 1.6 * MM * k, 1.6 * MM * k))
                    if (ust != null) {
                        val (uff, ut) = sigdir(g, ust, uf, odemeG - 2 * pad, 0.7)
                        // Both lines are right-aligned inside the box, pad from its right edge.
                        yaz(g, ut, uff, px + odemeG - pad - genislik(g, ut, uff),
                            orta - satirH / 2 + uff.size2D * 1.45)
                        val (aff, atx) = sigdir(g, ana, pf, odemeG - 2 * pad, 0.7)
                        yaz(g, atx, aff, px + odemeG - pad - genislik(g, atx, aff),
                            orta - satirH / 2 + ph - 0.9 * MM * k)
                    } else {
                        val (aff, atx) = sigdir(g, ana, pf, odemeG - 2 * pad, 0.7)
                        yaz(g, atx, aff, px + (odemeG - genislik(g, atx, aff)) / 2, orta + aff.size2D * 0.36)
                    }
                }
                // This runs in both passes, so the measured height includes the taller box.
                if (ust != null) y += satirH * 0.35
            }
        }
        if (aks.isNotEmpty() && ciz) {
            val ib = 5.8 * k
            simgeCiz(g,
                "M20 2H4c-1 0-2 .9-2 2v3.01c0 .72.43 1.34 1 1.69V20c0 1.1 1.1 2 2 2h14c.9 0 2-.9 2-2V8.7c.57-.35 1-.97 1-1.69V4c0-1.1-1-2-2-2zm-5 12H9v-2h6v2zm5-7H4V4h16v3z",
                kenar - 0.3 * k, orta - ib / 2, ib)
            var x = kenar + ib + 1.0 * MM * k
            val hf = font(5.4 * k, true)
            // Accessory pills must end 1.2 mm·k before the payment box; odemeG is 0 without one.
            val sinir = w - kenar - odemeG - 1.2 * MM * k
            val hh = 3.4 * MM * k
            val pad = 1.0 * MM * k
            g.stroke = BasicStroke((0.22 * MM * k).toFloat())
            // Sığmayan aksesuarlar "+N" hapında toplanır; en çok dört hap ayrı yazılır.
            for ((i, h) in aks.withIndex()) {
                val kalanSay = aks.size - i
                val metin = h
                val hg = genislik(g, metin, hf) + 2 * pad
                val artiG = genislik(g, "+$kalanSay", hf) + 2 * pad
                val sonMu = i == aks.size - 1
                val sonrakiArti = genislik(g, "+${kalanSay - 1}", hf) + 2 * pad
                if (x + hg <= sinir && (sonMu || i < 3) &&
                    (sonMu || x + hg + 0.8 * MM * k + sonrakiArti <= sinir)) {
                    g.draw(RoundRectangle2D.Double(x, orta - hh / 2, hg, hh, hh, hh))
                    yaz(g, metin, hf, x + pad, orta + hf.size2D * 0.36)
                    x += hg + 0.8 * MM * k
                    continue
                }
                if (x + artiG <= sinir) {
                    g.draw(RoundRectangle2D.Double(x, orta - hh / 2, artiG, hh, hh, hh))
                    yaz(g, "+$kalanSay", hf, x + pad, orta + hf.size2D * 0.36)
                }
                break
            }
        }
        // The row height is added in both passes, so measuring reserves the row even though pills
        // are drawn only when ciz is true.
        y += satirH + 0.4 * MM * k
    }
    return y
}

/** Firma logosunu base64'ten çözer; son çözülen logo önbellekte tutulur. Çözülemezse null. */
private fun etiketLogosu(b64: String): BufferedImage? {
    // A cache hit returns the stored image, even a stored null.
    logoOnbellegi?.let { if (it.first == b64) return it.second }
    val img = try {
        // Invalid base64 throws and is caught; unreadable image bytes make ImageIO return null.
        // Both end as null.
        ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(b64)))
    } catch (e: Exception) { null }
    // Replaces the single entry, so switching between two logos decodes each time.
    logoOnbellegi = b64 to img
    return img
}

/** Akıllı sadeleşme: içerik alana sığmadıkça bölüm bölüm etiketten düşer. Çıkarılırken
 *  en az önemli olandan başlanır — numara, müşteri, barkod asla düşmez. */
fun servisEtiketiCizA(g: Graphics2D, s: Servis, a: EtiketAyar) {
    val w = a.genMm * MM
    val h = a.yukMm * MM
    if (a.dondur) { g.translate(w, h); g.rotate(Math.PI) }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
    g.color = Color.WHITE
    g.fill(Rectangle2D.Double(0.0, 0.0, w, h))
    g.color = Color.BLACK

    // Scale k = min(width/50, height/40) clamped to 0.6..2.4. A 60×40 mm label gives min(1.2, 1.0)
    // = 1.0; a 40×30 mm label gives min(0.8, 0.75) = 0.75.
    val k = min(a.genMm / 50.0, a.yukMm / 40.0).coerceIn(0.6, 2.4)
    val barkod = servisBarkodu(s.id)
    val rakamBoy = 5.2 * k
    val kenarAlt = 1.4 * MM * k
    // Bars must be at least 4.5 mm·k tall for the content to count as fitting, and are never
    // taller than 7 mm·k.
    val barkodEnAz = 4.5 * MM * k
    val barkodEnCok = 7.0 * MM * k

    // A measuring pass with nothing drawn: the content fits when the space left above the digit
    // line is at least barkodEnAz.
    fun sigarMi(bb: Bolumler): Boolean {
        val son = servisIcerik(g, s, a, bb, false, w, k)
        return h - kenarAlt - rakamBoy * 1.1 - son >= barkodEnAz
    }

    // Akıllı sadeleşme — önce ikincil bilgiler düşer, barkod değil.
    var b = Bolumler(tel = true, tarih = true, cihaz = true, ariza = true, kilit = true, aks = true)
    // Removal order: phone, date, device, fault, lock, accessories. Name, number and payment block
    // are not in Bolumler and always stay.
    val sira: List<(Bolumler) -> Bolumler> = listOf(
        { it.copy(tel = false) },
        { it.copy(tarih = false) },
        { it.copy(cihaz = false) },
        { it.copy(ariza = false) },
        { it.copy(kilit = false) },
        { it.copy(aks = false) },
    )
    // The fit is tested before each removal. After the sixth removal there is no further test, and
    // the label is drawn with whatever remains.
    for (dene in sira) {
        if (sigarMi(b)) break
        b = dene(b)
    }
    // The drawing pass returns where the content ends, which fixes the top of the bars.
    val son = servisIcerik(g, s, a, b, true, w, k)

    // Barkod: artakalan yere iner; çok dar bir etikette son çare olarak birazcık ezer.
    val icGen = w - 4.4 * MM * k
    val mod = Code128.moduller(barkod)
    val noktaPt = 72.0 / a.dpi
    val sessiz = 10
    val toplamModul = mod.length + 2 * sessiz
    val katsayi = floor(icGen / (toplamModul * noktaPt)).coerceAtLeast(1.0)
    // Same whole-dot module sizing as etiketCizGenel, squeezed to a fraction only when one dot per
    // module is too wide.
    val modulPt = if (katsayi * toplamModul * noktaPt <= icGen) katsayi * noktaPt else icGen / toplamModul
    val barkodGen = mod.length * modulPt
    val x0 = (w - barkodGen) / 2
    val barkodAlt = h - kenarAlt - rakamBoy * 1.1
    // Barkod içeriğin altından başlar, en çok barkodEnCok kadar uzar.
    val barkodUst = max(son + 0.8 * MM * k, barkodAlt - barkodEnCok)
    // The 3 mm minimum is not scaled by k. Below it no bars are drawn, but the digits still are.
    if (barkodAlt - barkodUst >= 3.0 * MM) {
        var i = 0
        while (i < mod.length) {
            if (mod[i] == '1') {
                var j = i; while (j < mod.length && mod[j] == '1') j++
                g.fill(Rectangle2D.Double(x0 + i * modulPt, barkodUst, (j - i) * modulPt, barkodAlt - barkodUst))
                i = j
            } else i++
        }
    }
    // Wide 0.25 tracking on the digits; they are centred by their tracked width.
    val rf = font(rakamBoy, true, 0.25)
    yaz(g, barkod, rf, (w - genislik(g, barkod, rf)) / 2, h - kenarAlt - rakamBoy * 0.05)
}

/** Üstteki firma bandını (ya da çerçevesini) logo ve sağ yazıyla çizer;
 *  bandın altındaki y'yi döndürür. */
private fun bantCiz(g: Graphics2D, a: EtiketAyar, w: Double, k: Double,
                    sagYazi: String, ciz: Boolean): Double {
    // Önce ayardaki dükkan adı; boşsa firma adı.
    val firmaAdi = a.dukkan.trim().ifBlank { FirmaDurumu.firma.ad.trim() }
    // With the header off, or with no shop or firm name, only a 1.6 mm·k top gap is returned and
    // nothing is drawn.
    if (!a.firma || firmaAdi.isEmpty()) return 1.6 * MM * k

    // The band height includes the top inset in frame mode, so the value returned at the end is
    // the same in both modes.
    val bantH = 6.6 * MM * k
    val bant = a.bant
    // Frame mode insets the top and both sides by 1 mm·k; band mode runs edge to edge.
    val ust = if (bant) 0.0 else 1.0 * MM * k
    // Bant kenarsız, çerçeve kenar paylı çizilir.
    val sol = if (bant) 0.0 else 1.0 * MM * k
    val sag = if (bant) w else w - 1.0 * MM * k
    val yaziRenk = if (bant) Color.WHITE else Color.BLACK
    if (ciz) {
        if (bant) { g.color = Color.BLACK; g.fill(Rectangle2D.Double(0.0, 0.0, w, bantH)) }
        else {
            g.color = Color.BLACK; g.stroke = BasicStroke((0.35 * MM * k).toFloat())
            g.draw(RoundRectangle2D.Double(sol, ust, sag - sol, bantH - ust, 2.4 * MM * k, 2.4 * MM * k))
        }
    }
    // Text and logo start 2.2 mm·k in band mode and 2.4 mm·k in frame mode.
    var x = (if (bant) 2.2 else 2.4) * MM * k   // çerçevede boşluk başlasın diye kenar payı
    // Vertical centre of the visible band area, from ust to bantH.
    val orta = (ust + bantH) / 2
    // Logo — varsa o, yoksa iki harf. Dairenin içi siyah bantta BEYAZ, çerçevede SİYAH.
    if (a.logo) {
        // Logo size is 66% of the band's inner height, drawn as a square whose corner radius is a
        // quarter of its side.
        val lb = (bantH - ust) * 0.66
        val ly = orta - lb / 2
        // The logo is decoded through the cache only when the firm's logo text is non-blank.
        val logoImg = FirmaDurumu.firma.logo.takeIf { it.isNotBlank() }?.let { etiketLogosu(it) }
        if (ciz) {
            g.color = if (bant) Color.WHITE else Color.BLACK
            g.fill(RoundRectangle2D.Double(x, ly, lb, lb, lb * 0.5, lb * 0.5))
            if (logoImg != null) {
                val p = lb * 0.08
                // Fits the image inside the square minus 8% padding on each side, keeping its
                // aspect ratio. With lb = 12 pt and a 200×100 px logo, the inner side is 10.08 pt,
                // oran = 0.0504, and the image is drawn 10.08 × 5.04 pt.
                val oran = min((lb - 2 * p) / logoImg.width, (lb - 2 * p) / logoImg.height)
                val iw = logoImg.width * oran; val ih = logoImg.height * oran
                // Çerçevede alfa kanallı PNG'nin şeffaf yeri siyah kalır — arka beyaz
                // olsun diye logo da önce ayrı bir beyaz daireye oturur.
                if (!bant) {
                    g.color = Color.WHITE
                    g.fill(RoundRectangle2D.Double(x, ly, lb, lb, lb * 0.5, lb * 0.5))
                    g.color = Color.BLACK
                }
                // Position and size are truncated to whole units, and each size is kept at least
                // 1.
                g.drawImage(logoImg, (x + (lb - iw) / 2).toInt(), (ly + (lb - ih) / 2).toInt(),
                    iw.toInt().coerceAtLeast(1), ih.toInt().coerceAtLeast(1), null)
            } else {
                // Without an image, the initials from bas2 are drawn in the colour opposite the
                // square's fill.
                val bf = font(lb * 0.42, true)
                val bh = bas2(firmaAdi)
                yaz(g, bh, bf, x + (lb - genislik(g, bh, bf)) / 2, ly + lb / 2 + lb * 0.15,
                    if (bant) Color.BLACK else Color.WHITE)
            }
        }
        // Moves past the logo with a 2 mm·k gap before the name.
        x += lb + 2.0 * MM * k
    }
    // Sağ yazı önce ölçülür; firma adı kalan yere sığdırılır.
    val sf = font(6.6 * k, true)
    // The right text keeps its full width; only the firm name gives way.
    val sagG = if (sagYazi.isNotBlank()) genislik(g, sagYazi, sf) else 0.0
    val sagKenar = (if (bant) 2.2 else 2.4) * MM * k
    val s = firmaAdi.uppercase(TR)
    // The name gets the space between x and the right text minus a 2 mm·k gap. It may shrink to
    // 60% and is then cut with "…".
    val (af, at) = sigdir(g, s, font(8.6 * k, true, 0.06), sag - sagKenar - sagG - 2.0 * MM * k - x, 0.6)
    if (ciz) {
        yaz(g, at, af, x, orta + af.size2D * 0.36, yaziRenk)
        if (sagYazi.isNotBlank())
            yaz(g, sagYazi, sf, sag - sagKenar - sagG, orta + sf.size2D * 0.36, yaziRenk)
    }
    // Returns the band height plus a 1.4 mm·k gap as the y where content starts.
    return bantH + 1.4 * MM * k
}

/** Barkodu etiketin altına çizer; çubuklar `icerikSonu` çizgisinin altından başlar,
 *  rakamlar her durumda basılır. */
private fun barkodCiz(g: Graphics2D, a: EtiketAyar, kod: String, w: Double, h: Double,
                      k: Double, icerikSonu: Double) {
    // A blank code draws nothing at all, not even the digits.
    if (kod.isBlank()) return
    val rakamBoy = 5.2 * k
    val kenarAlt = 1.4 * MM * k
    val barkodEnCok = 7.0 * MM * k
    val icGen = w - 4.4 * MM * k
    // If encoding throws, the bars are skipped but the digits below are still printed.
    val mod = try { Code128.moduller(kod) } catch (e: Exception) { "" }
    if (mod.isNotEmpty()) {
        val noktaPt = 72.0 / a.dpi
        val sessiz = 10
        val toplamModul = mod.length + 2 * sessiz
        val katsayi = floor(icGen / (toplamModul * noktaPt)).coerceAtLeast(1.0)
        val modulPt = if (katsayi * toplamModul * noktaPt <= icGen) katsayi * noktaPt else icGen / toplamModul
        val barkodGen = mod.length * modulPt
        val x0 = (w - barkodGen) / 2
        val barkodAlt = h - kenarAlt - rakamBoy * 1.1
        // Same top rule as the service label: below the content plus 0.8 mm·k, at most barkodEnCok
        // tall.
        val barkodUst = max(icerikSonu + 0.8 * MM * k, barkodAlt - barkodEnCok)
        if (barkodAlt - barkodUst >= 3.0 * MM) {
            g.color = Color.BLACK
            var i = 0
            while (i < mod.length) {
                if (mod[i] == '1') {
                    var j = i; while (j < mod.length && mod[j] == '1') j++
                    g.fill(Rectangle2D.Double(x0 + i * modulPt, barkodUst, (j - i) * modulPt, barkodAlt - barkodUst))
                    i = j
                } else i++
            }
        }
    }
    val rf = font(rakamBoy, true, 0.25)
    yaz(g, kod, rf, (w - genislik(g, kod, rf)) / 2, h - kenarAlt - rakamBoy * 0.05)
}

/** Döndürmeyi, çizim ipuçlarını ve beyaz zemini hazırlar; ölçek katsayısını döndürür.
 *  Servis etiketinin `servisEtiketiCizA` ile aynı kuralı izler. */
private fun etiketHazirla(g: Graphics2D, a: EtiketAyar): Double {
    // Must be called before any drawing: it turns the label when requested, sets one-bit-friendly
    // hints and fills the label white.
    val w = a.genMm * MM
    val h = a.yukMm * MM
    if (a.dondur) { g.translate(w, h); g.rotate(Math.PI) }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
    g.color = Color.WHITE
    g.fill(Rectangle2D.Double(0.0, 0.0, w, h))
    g.color = Color.BLACK
    // Same scale formula as servisEtiketiCizA, so all label types size their parts alike.
    return min(a.genMm / 50.0, a.yukMm / 40.0).coerceIn(0.6, 2.4)
}

/** Hapı (yuvarlak köşeli çerçeve içinde yazı) çizer. Eni geri döner — çağıran sığıyor mu
 *  diye bunun üstünden karar verir. */
private fun hapCiz(g: Graphics2D, metin: String, f: Font, x: Double, ust: Double,
                   k: Double, ciz: Boolean): Double {
    // Pill width is the text plus 1.3 mm·k on each side.
    val pad = 1.3 * MM * k
    val gen = genislik(g, metin, f) + 2 * pad
    // Height is 1.32 × the font size; callers that advance by hand must use the same factor.
    val yuk = f.size2D * 1.32
    // With ciz false, x and ust are ignored and only the width is returned, for fit checks.
    if (ciz) {
        g.color = Color.BLACK
        g.stroke = BasicStroke((0.4 * MM * k).toFloat())
        g.draw(RoundRectangle2D.Double(x, ust, gen, yuk, 1.6 * MM * k, 1.6 * MM * k))
        yaz(g, metin, f, x + pad, ust + yuk / 2 + f.size2D * 0.36)
    }
    return gen
}

/**
 * İşaret kutusu ve yanında yazı: `varMi` ise içi dolu kare içinde beyaz ✓, değilse boş kare.
 * Yazının bittiği x'i döndürür — çağıran bir sonrakini nereden başlatacağını bilsin.
 */
private fun isaretCiz(g: Graphics2D, metin: String, varMi: Boolean, f: Font,
                      x: Double, taban: Double, k: Double, ciz: Boolean): Double {
    // The box side is 0.95 × the font size, and it sits so that 88% of it is above the baseline.
    val b = f.size2D * 0.95
    val ust = taban - b * 0.88
    if (ciz) {
        g.color = Color.BLACK
        if (varMi) {
            g.fill(RoundRectangle2D.Double(x, ust, b, b, b * 0.35, b * 0.35))
            g.color = Color.WHITE
            g.stroke = BasicStroke((b * 0.16).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val p = Path2D.Double()
            // Check mark points are fractions of the box side, so the mark scales with the font.
            p.moveTo(x + b * 0.24, ust + b * 0.52)
            p.lineTo(x + b * 0.43, ust + b * 0.72)
            p.lineTo(x + b * 0.78, ust + b * 0.30)
            g.draw(p)
            g.color = Color.BLACK
        } else {
            g.stroke = BasicStroke((b * 0.13).toFloat())
            g.draw(RoundRectangle2D.Double(x + b * 0.07, ust + b * 0.07, b * 0.86, b * 0.86, b * 0.35, b * 0.35))
        }
        yaz(g, metin, f, x + b + 1.0 * MM * k, taban)
    }
    // Returns the end x even when nothing is drawn, so callers can measure first.
    return x + b + 1.0 * MM * k + genislik(g, metin, f)
}

/** "2026-01-30" → "30.01.2026". Ayrıştıramazsa ham hali döner. */
private fun tarihNoktali(iso: String): String =
    try {
        // Parses ISO local dates only; any other text is returned as it was.
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (e: Exception) { iso }

/** İkinci el cihaz etiketini seçime göre çizer: model, fiyat/garanti kutuları, haplar,
 *  kutu/fatura işaretleri, IMEI ve barkod. */
fun ikinciElEtiketCizA(g: Graphics2D, e: IkinciEl, a: EtiketAyar, sec: IkinciElEtiketSecim) {
    // etiketHazirla must come first; it also supplies the scale k.
    val k = etiketHazirla(g, a)
    val w = a.genMm * MM
    val h = a.yukMm * MM
    val kenar = 2.2 * MM * k

    // The band's right text shows whether the device is new or second-hand.
    var y = bantCiz(g, a, w, k, if (e.sifir) "SIFIR" else "2. EL", true)

    // Title fallback: device name, then type, then the fixed "Cihaz"; it shrinks to 70% before it
    // is cut.
    val (mf, mt) = sigdir(g, e.cihaz.ifBlank { e.tur.ifBlank { "Cihaz" } }, font(11.2 * k, true, 0.01),
        w - 2 * kenar, 0.7)
    yaz(g, mt, mf, kenar, y + mf.size2D * 0.82)
    y += mf.size2D * 1.08

    // Sağda fiyat ve garanti kutuları, solda haplar ve işaretler.
    val fiyatVar = sec.fiyat && e.satisFiyat > 0L
    val garantiVar = sec.garanti
    // The right column is 18 mm·k wide, or 42% of the inner width if that is smaller. For k = 1 on
    // a 50 mm label the inner width is 45.6 mm, 42% is 19.15 mm, and 18 mm is used.
    val sagGen = if (!fiyatVar && !garantiVar) 0.0 else min(18.0 * MM * k, (w - 2 * kenar) * 0.42)
    val solGen = w - 2 * kenar - (if (sagGen > 0.0) sagGen + 1.6 * MM * k else 0.0)
    val blokUst = y
    // sy tracks the bottom of the right column separately from y; the barcode later starts below
    // the lower of the two.
    var sy = blokUst
    if (sagGen > 0.0) {
        val sx = w - kenar - sagGen
        if (fiyatVar) {
            val ef = font(4.4 * k, true, 0.10)
            val (ff, ft) = sigdir(g, tlKisa(e.satisFiyat), font(9.6 * k, true), sagGen - 2.0 * MM * k, 0.6)
            // Box height: label line, price line and 1.6 mm·k padding.
            val kutuH = ef.size2D * 1.3 + ff.size2D * 1.15 + 1.6 * MM * k
            g.color = Color.BLACK
            g.fill(RoundRectangle2D.Double(sx, sy, sagGen, kutuH, 2.0 * MM * k, 2.0 * MM * k))
            yaz(g, "FİYAT", ef, sx + (sagGen - genislik(g, "FİYAT", ef)) / 2,
                sy + 0.8 * MM * k + ef.size2D * 0.9, Color.WHITE)
            yaz(g, ft, ff, sx + (sagGen - genislik(g, ft, ff)) / 2,
                sy + 0.8 * MM * k + ef.size2D * 1.3 + ff.size2D * 0.86, Color.WHITE)
            sy += kutuH + 1.0 * MM * k
        }
        if (garantiVar) {
            // Valid when the warranty flag is set and the remaining days are not negative. A
            // missing count is treated as 0 and counts as valid.
            val gecerli = e.garanti && (e.garantiKalanGun ?: 0L) >= 0L
            val ust = if (gecerli) "GARANTİLİ" else "GARANTİSİZ"
            // The end date line appears only for a valid warranty with a date.
            val alt = if (gecerli && e.garantiBitis.isNotBlank()) tarihNoktali(e.garantiBitis) + "'e kadar" else ""
            val (gf, gt) = sigdir(g, ust, font(6.4 * k, true, 0.02), sagGen - 1.8 * MM * k, 0.7)
            val (af, at) = sigdir(g, alt, font(4.6 * k, true), sagGen - 1.8 * MM * k, 0.7)
            val kutuH = gf.size2D * 1.25 + (if (alt.isNotEmpty()) af.size2D * 1.2 else 0.0) + 1.2 * MM * k
            g.color = Color.BLACK
            g.stroke = BasicStroke((0.4 * MM * k).toFloat())
            g.draw(RoundRectangle2D.Double(sx, sy, sagGen, kutuH, 2.0 * MM * k, 2.0 * MM * k))
            yaz(g, gt, gf, sx + (sagGen - genislik(g, gt, gf)) / 2, sy + 0.6 * MM * k + gf.size2D * 0.9)
            if (alt.isNotEmpty()) {
                yaz(g, at, af, sx + (sagGen - genislik(g, at, af)) / 2,
                    sy + 0.6 * MM * k + gf.size2D * 1.25 + af.size2D * 0.85)
            }
            sy += kutuH
        }
    }

    // Haplar: hafıza, pil, renk — sığmayan ilk haptan sonrası yazılmaz.
    val hf = font(7.0 * k, true)
    // Storage made only of digits gets " GB" ("128" → "128 GB"); other text stays as written.
    // Battery shows only above 0, e.g. "Pil %87".
    val haplar = listOfNotNull(
        e.hafiza.takeIf { sec.hafiza && it.isNotBlank() }?.let { hz -> if (hz.all { it.isDigit() }) "$hz GB" else hz },
        e.pil.takeIf { sec.pil && it > 0 }?.let { "Pil %$it" },
        e.renk.takeIf { sec.renk && it.isNotBlank() },
    )
    var x = kenar
    var satirVar = false
    for (hp in haplar) {
        // Each pill is measured first; the first pill that overflows the left column stops the
        // row, and later, smaller pills are not tried.
        val gen = hapCiz(g, hp, hf, 0.0, 0.0, k, false)
        if (x + gen > kenar + solGen) break
        hapCiz(g, hp, hf, x, y, k, true)
        x += gen + 1.2 * MM * k
        satirVar = true
    }
    // y advances only when at least one pill was drawn.
    if (satirVar) y += hf.size2D * 1.32 + 1.4 * MM * k

    if (sec.kutuFatura) {
        val cf = font(6.8 * k, true)
        val taban = y + cf.size2D * 0.9
        // The second check starts 2.4 mm·k after the first one's text.
        val x2 = isaretCiz(g, "Kutu", e.kutu, cf, kenar, taban, k, true) + 2.4 * MM * k
        val faturaMetni = "Fatura"
        // The font size stands in for the box plus its gap when checking whether "Fatura" fits.
        if (x2 + genislik(g, faturaMetni, cf) + cf.size2D <= kenar + solGen) {
            isaretCiz(g, faturaMetni, e.fatura, cf, x2, taban, k, true)
        }
        y += cf.size2D * 1.25
    }

    // The serial line prints with an "IMEI" prefix and shrinks to 70% within the left column.
    if (sec.seri && e.seri.isNotBlank()) {
        val (sf2, st) = sigdir(g, "IMEI ${e.seri}", font(5.4 * k, true), solGen, 0.7)
        yaz(g, st, sf2, kenar, y + sf2.size2D * 0.9)
        y += sf2.size2D * 1.2
    }

    // The barcode starts below whichever column ended lower.
    barkodCiz(g, a, e.kod, w, h, k, max(y, sy))
}

/** Stok (ürün) etiketini seçime göre çizer. */
fun stokEtiketCizA(g: Graphics2D, s: Stok, a: EtiketAyar, sec: StokEtiketSecim) {
    val k = etiketHazirla(g, a)
    val w = a.genMm * MM
    val h = a.yukMm * MM
    val kenar = 2.2 * MM * k

    // 1) Kategori bandı
    var y = bantCiz(g, a, w, k, s.kategori.uppercase(TR).take(14), true)

    // 2) Parça + (fiyat kutusu). Sağda kutu, solda ad; ikisi aynı hizada.
    val fiyatVar = sec.fiyat && s.satis > 0
    // The price column has the same width rule as the second-hand label; without a price the name
    // gets the full inner width.
    val sagGen = if (fiyatVar) min(18.0 * MM * k, (w - 2 * kenar) * 0.42) else 0.0
    val solGen = w - 2 * kenar - (if (sagGen > 0) sagGen + 1.6 * MM * k else 0.0)
    val blokUst = y

    // Parça adı — en çok iki satır.
    val af = font(9.6 * k, true)
    val adMetni = s.ad.ifBlank { "Ürün" }
    // Splits on single spaces; empty pieces from double spaces are dropped.
    val kelimeler = adMetni.split(" ").filter { it.isNotBlank() }
    val satirlar = ArrayList<String>()
    var su = ""
    for (kl in kelimeler) {
        val dene = if (su.isEmpty()) kl else "$su $kl"
        // Greedy wrap: a word joins the current line if the result fits. The first word of a line
        // is always taken, even when it is wider than the column.
        if (genislik(g, dene, af) <= solGen || su.isEmpty()) su = dene
        else { satirlar.add(su); su = kl }
    }
    if (su.isNotEmpty()) satirlar.add(su)
    // Beyond two lines, every line after the first is joined into the second: four lines become
    // the first line plus "l2 l3 l4". sigdir then shrinks and cuts that second line.
    val gosterilen = if (satirlar.size > 2) listOf(satirlar[0], satirlar.drop(1).joinToString(" "))
                     else satirlar
    for (st in gosterilen) {
        val (ff, ft) = sigdir(g, st, af, solGen, 0.7)
        yaz(g, ft, ff, kenar, y + ff.size2D * 0.85); y += ff.size2D * 1.08
    }

    // Marka/model — ad yazısının altında, daha küçük.
    if (sec.marka && s.markaModel.isNotBlank()) {
        y += 0.6 * MM * k
        // The brand text is measured as a pill. If it fits it is drawn as one; otherwise it
        // becomes plain text shrunk to 70%.
        val gen = hapCiz(g, s.markaModel, font(6.4 * k, true), 0.0, 0.0, k, false)
        if (gen <= solGen) {
            hapCiz(g, s.markaModel, font(6.4 * k, true), kenar, y, k, true)
            // Advances by the pill height, 1.32 × 6.4·k, the same factor hapCiz uses.
            y += 6.4 * k * 1.32
        } else {
            val (mf, mt) = sigdir(g, s.markaModel, font(6.4 * k, true), solGen, 0.7)
            yaz(g, mt, mf, kenar, y + mf.size2D * 0.9); y += mf.size2D * 1.2
        }
    }

    // The price box is aligned with the top of the name block, not below it.
    var sy = blokUst
    // Fiyat kutusu
    if (fiyatVar) {
        val sx = w - kenar - sagGen
        val ef = font(4.4 * k, true, 0.10)
        val (ff, ft) = sigdir(g, tlKisa(s.satis), font(9.6 * k, true), sagGen - 2.0 * MM * k, 0.6)
        // Box height: label line, price line and 1.6 mm·k padding.
        val kutuH = ef.size2D * 1.3 + ff.size2D * 1.15 + 1.6 * MM * k
        g.color = Color.BLACK
        g.fill(RoundRectangle2D.Double(sx, sy, sagGen, kutuH, 2.0 * MM * k, 2.0 * MM * k))
        yaz(g, "FİYAT", ef, sx + (sagGen - genislik(g, "FİYAT", ef)) / 2,
            sy + 0.8 * MM * k + ef.size2D * 0.9, Color.WHITE)
        yaz(g, ft, ff, sx + (sagGen - genislik(g, ft, ff)) / 2,
            sy + 0.8 * MM * k + ef.size2D * 1.3 + ff.size2D * 0.86, Color.WHITE)
        sy += kutuH
    }

    // The barcode starts below the lower of the name column and the price box.
    barkodCiz(g, a, s.kod, w, h, k, max(y, sy))
}


// MARK: Etiket adedi
//
// Aksesuarda kılıf varsa servis etiketi bir fazla basılır.
fun kilifVar(aksesuar: String): Boolean =
    aksesuarListesi(aksesuar).any {
        // Matches an accessory that starts with "kılıf" after lower-casing, or is exactly "kilif".
        it.trim().lowercase(TR).startsWith("kılıf") || it.trim().lowercase(TR) == "kilif"
    }

/**
 * Copies are clamped to 1..5, plus one if a case accessory is present, so the result is 1..6. Two
 * copies with "Şarj, Kılıf" give 3.
 */
fun servisEtiketAdedi(s: Servis, a: EtiketAyar): Int =
    a.kopya.coerceIn(1, 5) + if (kilifVar(s.aksesuar)) 1 else 0

/**
 * Clamped to 1..5, plus one when the device has its box.
 */
fun ikinciElEtiketAdedi(e: IkinciEl, a: EtiketAyar): Int =
    a.kopya.coerceIn(1, 5) + if (e.kutu) 1 else 0   // kutulu cihaza bir etiket daha


// MARK: Önizleme + yazdırma (seçimle)


fun stokEtiketOnizlemeSec(s: Stok, a: EtiketAyar, sec: StokEtiketSecim, buyutme: Int = 2): BufferedImage =
    etiketOnizlemeGenel(a, buyutme) { g -> stokEtiketCizA(g, s, a, sec) }

/**
 * Prints with the selection passed in, not the saved one that stokEtiketYazdir reads.
 */
fun stokEtiketYazdirSec(s: Stok, a: EtiketAyar, sec: StokEtiketSecim) =
    etiketYazdirGenel(a, "Ürün etiketi ${s.kod}") { g -> stokEtiketCizA(g, s, a, sec) }
