/*
 * Builds printable HTML documents and opens them in the system browser. Callers pass a title and
 * body to sayfa, which adds a company header and footer taken from FirmaDurumu.firma, the shared
 * styles and a print button. The resulting string goes to ac, which writes it to a temporary file
 * and opens it.
 */
package dorlelin

import dorlelin.hesap.FirmaDurumu
import java.awt.Desktop
import java.io.File
import kotlin.text.Charsets

/**
 * Ortak HTML belge kabuğu.
 *
 * Firma başlığı, belge alt yazısı, biçim kuralları ve yazdır düğmesi burada tek yerde durur;
 * her belge yalnızca kendi içeriğini verir.
 */
object Belge {
    /** HTML özel karakterlerini kaçırır. */
    fun h(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Başlık + birim içeriğini tam bir HTML belgesine sarar.
     *  - Marka: Ayarlar'daki firma bilgisinden üst blok üretilir (logo + ad + iletişim).
     *  - Belge ALT YAZISI: varsa içeriğin altına ayraçın ardından eklenir.
     */
    fun sayfa(baslik: String, govde: String): String {
        val f = FirmaDurumu.firma

        // Marka üst başlığı: logo + firma adı + iletişim satırları. Boş alanlar atlanır.
        val bas = StringBuilder()
        // The whole header, logo included, is written only when the company name is non-blank.
        if (f.ad.isNotBlank()) {
            bas.append("<div class=\"firma\">")
            if (f.logo.isNotBlank()) bas.append("<img src=\"data:image/png;base64,").append(f.logo).append("\">")
            bas.append("<div><div class=\"fad\">").append(h(f.ad)).append("</div>")
            // Parts are joined with " · " and blank lines are dropped. For example, with the
            // e-mail set and the web blank, the contact line is the e-mail alone, and with no tax
            // fields the tax line disappears.
            listOf(
                f.altSatir,
                f.adres,
                listOf(f.eposta, f.web).filter { it.isNotBlank() }.joinToString(" · "),
                listOf(
                    if (f.vergiDairesi.isNotBlank()) "V.D. ${f.vergiDairesi}" else "",
                    if (f.vergiNo.isNotBlank()) "V.No ${f.vergiNo}" else ""
                ).filter { it.isNotBlank() }.joinToString(" · ")
            ).filter { it.isNotBlank() }.forEach { bas.append("<div class=\"fs\">").append(h(it)).append("</div>") }
            bas.append("</div></div>")
        }

        // Belge alt yazısı (varsa).
        val alt = if (f.altYazi.isNotBlank())
            "<div class=\"alt-yazi\">" +
                h(f.altYazi).replace("\n", "<br>") + "</div>"
            else ""

        // The body is inserted unescaped, so callers must escape their own text with h. The
        // footer's newlines become br tags only after escaping, so they stay markup.
        return """<!DOCTYPE html><html lang="tr"><head><meta charset="utf-8"><title>${h(baslik)}</title>
<style>
body{font-family:Arial,Helvetica,sans-serif;margin:24px;color:#111;max-width:820px}
.firma{display:flex;align-items:center;gap:14px;border-bottom:2px solid #222;padding-bottom:10px;margin-bottom:14px}
.firma img{max-height:60px;max-width:140px}.fad{font-size:19px;font-weight:bold}.fs{font-size:12px;color:#555}
h1{font-size:20px;margin:0 0 4px}.alt{color:#555;font-size:13px;margin-bottom:14px}
table{border-collapse:collapse;width:100%;font-size:13px}th,td{border-bottom:1px solid #ccc;padding:5px 6px;text-align:left}
th{background:#eee}.r{text-align:right}tfoot td{font-weight:bold;border-top:2px solid #333}
.alt-yazi{margin-top:22px;padding-top:8px;border-top:1px solid #ccc;font-size:12px;color:#555;text-align:center}
.yazdir{margin-bottom:14px}@media print{.yazdir{display:none}}
</style></head><body>
<div class="yazdir"><button onclick="window.print()">Yazdır / PDF olarak kaydet</button></div>
$bas${govde}$alt
</body></html>"""
    }

    /** Bir HTML belgeyi geçici dosyaya yazıp tarayıcıda açar. */
    fun ac(onEk: String, html: String) {
        val file = File.createTempFile(onEk, ".html")
        // The file is removed only when the JVM exits, so the document stays readable while the
        // browser loads it.
        file.deleteOnExit()
        // UTF-8 matches the charset declared in the page's meta tag.
        file.writeText(html, Charsets.UTF_8)
        Desktop.getDesktop().browse(file.toURI())
    }
}
