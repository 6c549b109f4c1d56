/*
 * Tests label rendering and label settings. The drawing tests render a service record to an image
 * with etiketOnizleme at scale 1. They judge the image by counting pure black pixels, or by
 * comparing two renders pixel by pixel, which shows whether a field was drawn. The other tests
 * round-trip settings per label type through a temporary database, check the Code128 module string
 * for a service number, and check the label printer guess from a list of printer names.
 */
package dorlelin.etiket

import dorlelin.veri.Servis
import dorlelin.veri.Vt
import dorlelin.veri.servisBarkodu
import java.awt.image.BufferedImage
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EtiketTest {
    private val servis = Servis(id = 42, musteri = "Ayşe Yılmaz", telefon = "0532 111 22 33",
        cihaz = "iPhone 11", sifre = "1234", ariza = "Ekran kırık, şarj almıyor", aksesuar = "Kılıf, Kablo")

    /**
     * Masks off the alpha byte, so only a pixel whose red, green and blue are all zero counts as
     * black.
     */
    private fun siyah(img: BufferedImage): Int {
        var n = 0
        for (y in 0 until img.height) for (x in 0 until img.width) if (img.getRGB(x, y) and 0xFFFFFF == 0) n++
        return n
    }

    /**
     * Walks only a's dimensions, so b must be at least as large; the first differing pixel returns
     * false.
     */
    private fun ayniMi(a: BufferedImage, b: BufferedImage): Boolean {
        for (y in 0 until a.height) for (x in 0 until a.width) if (a.getRGB(x, y) != b.getRGB(x, y)) return false
        return true
    }

    @Test
    fun `servis etiketi yazici cozunurlugunde cizilir ve secilen alanlari tasir`() {
        val a = EtiketAyar(genMm = 50.0, yukMm = 30.0, dpi = 203, dukkan = "Deneme GSM")
        val img = etiketOnizleme(servis, a, buyutme = 1)
        // Pixel size follows millimetres times dpi over 25.4, cut down to whole pixels. 50 mm at
        // 203 dpi is 399.6, giving 399, and 30 mm is 239.76, giving 239.
        assertEquals(399, img.width)
        assertEquals(239, img.height)
        val dolu = siyah(img)
        // The ink must exceed 2000 pixels yet stay under half the area, so the label is neither
        // blank nor flooded.
        assertTrue(dolu > 2000, "siyah nokta: $dolu")
        assertTrue(dolu < img.width * img.height / 2)
        val buyuk = EtiketAyar(genMm = 100.0, yukMm = 60.0, dpi = 203)
        // On a large label the fault text is drawn, so switching ariza off changes the image.
        assertFalse(ayniMi(etiketOnizleme(servis, buyuk, 1), etiketOnizleme(servis, buyuk.copy(ariza = false), 1)))
    }

    @Test
    fun `ayarlar kaydedilir ve ture gore geri okunur`() {
        // The temporary file is deleted at once so that Vt.ac starts a fresh database at that
        // path.
        val vt = Vt.ac(File.createTempFile("etiket", ".db").apply { delete(); deleteOnExit() }, "deneme")
        EtiketTuru.SERVIS.kaydet(vt, EtiketAyar(genMm = 58.0, yukMm = 40.0, yazici = "PDF", kopya = 2, telefon = false))
        EtiketTuru.IKINCI.kaydet(vt, EtiketAyar(genMm = 40.0, yukMm = 30.0, yazici = "PDF", kopya = 9, oto = false, telefon = true))
        val s = EtiketTuru.SERVIS.ayar(vt)
        assertEquals(listOf(58.0, 40.0), listOf(s.genMm, s.yukMm))
        assertEquals(2, s.kopya)
        assertFalse(s.telefon)
        assertEquals("PDF", s.yazici)
        val ie = EtiketTuru.IKINCI.ayar(vt)
        assertEquals(listOf(40.0, 30.0), listOf(ie.genMm, ie.yukMm))
        // Traced: the second-hand type saved a copy count of 9 and reads back 5, while the service
        // type's 2 reads back unchanged.
        assertEquals(5, ie.kopya)
        assertFalse(ie.oto)
        // A non-numeric width stored under etiket_gen reads back as 50.0 instead of failing.
        vt.ayarYaz("etiket_gen", "abc")
        assertEquals(50.0, EtiketAyar.oku(vt).genMm)
        IkinciElEtiketSecim(seri = true, fiyat = false).kaydet(vt)
        assertEquals(IkinciElEtiketSecim(seri = true, fiyat = false), IkinciElEtiketSecim.oku(vt))
    }

    @Test
    fun `servis numarasi Code128 C ile kodlanir`() {
        val m = Code128.moduller(servisBarkodu(42))
        // Start C, "00", "00", "42", check digit, stop: 5 symbols of 11 modules and a 13-module stop.
        assertEquals(68, m.length)
        assertTrue(m.startsWith("11010011100"))
        assertEquals("11011001100", m.substring(11, 22))
        assertTrue(m.endsWith("1100011101011"))
    }

    @Test
    fun `sigmayan alanlar dusurulur, yer varsa kalir`() {
        // On a small label with the firm band the phone line is the first to go, so turning it off
        // changes nothing; on a large one it stays and is drawn.
        val kucuk = EtiketAyar(genMm = 50.0, yukMm = 20.0, dpi = 203, dukkan = "Deneme GSM", sifre = true)
        assertTrue(ayniMi(etiketOnizleme(servis, kucuk, 1), etiketOnizleme(servis, kucuk.copy(telefon = false), 1)))
        val buyuk = EtiketAyar(genMm = 100.0, yukMm = 60.0, dpi = 203)
        assertFalse(ayniMi(etiketOnizleme(servis, buyuk, 1), etiketOnizleme(servis, buyuk.copy(telefon = false), 1)))
    }

    @Test
    fun `etiket yazicisi adindan tahmin edilir`() {
        // The name that looks like a label printer is picked from the list; when none does, the
        // result is null.
        assertEquals("Zebra ZD220", etiketYazicisiTahmin(listOf("PDF", "HP LaserJet 1020", "Zebra ZD220", "XP-365B")))
        assertNull(etiketYazicisiTahmin(listOf("PDF", "HP LaserJet 1020")))
    }
}
