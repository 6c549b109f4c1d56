/*
 * Converts SVG path data to a Path2D by splitting it into command letters and numbers. It then
 * walks those tokens while tracking the current point, the subpath start and the last control
 * point. Results are cached per exact input string, so equal strings return the same Path2D
 * instance, and changing it changes the cached one.
 */
package dorlelin.etiket

import java.awt.geom.Path2D
import kotlin.text.Regex

/**
 * SVG yol verisini Path2D'ye çevirir ve sonucu önbellekte tutar.
 * Yalnızca M m L l H h V v C c S s Q q T t Z z desteklenir.
 */
object SvgYol {
    private val onbellek = HashMap<String, Path2D.Double>()

    fun yol(d: String): Path2D.Double = onbellek.getOrPut(d) { coz(d) }

    private fun coz(d: String): Path2D.Double {
        val p = Path2D.Double()
        // Commas and spaces are never matched, so they act only as separators. A minus or a second
        // dot also starts a new number, so "10-5" gives 10 and -5, and "0.5.5" gives 0.5 and .5.
        val token = Regex("[MmLlHhVvCcSsQqTtZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")
            .findAll(d).map { it.value }.toList()
        var i = 0
        var x = 0.0
        var y = 0.0
        var bx = 0.0
        var by = 0.0
        var kx = 0.0
        var ky = 0.0 // son kübik/eğri kontrol noktası (S/T için)
        var komut = 'M'

        // If a command's arguments are cut short, this throws IndexOutOfBoundsException at the end
        // of the data, or NumberFormatException when it reaches a letter.
        fun sayi(): Double = token[i++].toDouble()
        // Bir sayı durabileceği yer: "-" veya rakam/"." ile başlayan token.
        fun sayiVar(): Boolean {
            if (i >= token.size) return false
            val c = token[i][0]
            return c.isDigit() || c == '-' || c == '.'
        }

        while (i < token.size) {
            // A number where a command is expected repeats the previous command with new
            // arguments. Data that starts with a number is therefore read as M.
            if (!sayiVar()) komut = token[i++][0] // komut harfi; tekrar edenlerde geçerli kalır
            val mutlak = !komut.isLowerCase()
            val ox = if (mutlak) 0.0 else x
            val oy = if (mutlak) 0.0 else y
            when (komut.uppercaseChar()) {
                'M' -> {
                    x = ox + sayi(); y = oy + sayi()
                    p.moveTo(x, y); bx = x; by = y; kx = x; ky = y
                    // For example, "M0 0 10 10" moves to (0,0) and then draws a line to (10,10).
                    komut = if (mutlak) 'L' else 'l' // ek çiftler çizgi sayılır
                }
                'L' -> {
                    x = ox + sayi(); y = oy + sayi()
                    p.lineTo(x, y); kx = x; ky = y
                }
                'H' -> { x = ox + sayi(); p.lineTo(x, y); kx = x; ky = y }
                'V' -> { y = oy + sayi(); p.lineTo(x, y); kx = x; ky = y }
                'C' -> {
                    val x1 = ox + sayi(); val y1 = oy + sayi()
                    val x2 = ox + sayi(); val y2 = oy + sayi()
                    x = ox + sayi(); y = oy + sayi()
                    p.curveTo(x1, y1, x2, y2, x, y); kx = x2; ky = y2
                }
                'S' -> {
                    // For example, current (10,10) with last control (8,6) gives (12,14). After M,
                    // L, H, V or Z the control is the current point, so the reflection is the
                    // point itself.
                    val rx = 2 * x - kx; val ry = 2 * y - ky // aynala (ilk) kontrol
                    val x2 = ox + sayi(); val y2 = oy + sayi()
                    x = ox + sayi(); y = oy + sayi()
                    p.curveTo(rx, ry, x2, y2, x, y); kx = x2; ky = y2
                }
                'Q' -> {
                    val x1 = ox + sayi(); val y1 = oy + sayi()
                    x = ox + sayi(); y = oy + sayi()
                    p.quadTo(x1, y1, x, y); kx = x1; ky = y1
                }
                'T' -> {
                    val x1 = 2 * x - kx; val y1 = 2 * y - ky
                    x = ox + sayi(); y = oy + sayi()
                    p.quadTo(x1, y1, x, y); kx = x1; ky = y1
                }
                'Z' -> { p.closePath(); x = bx; y = by; kx = x; ky = y }
                else -> i++
            }
        }
        return p
    }
}
