/*
 * Tests the second-hand store: purchases, sales, monthly codes, serial lookup and undoing a sale,
 * including the cash rows each step writes. Every instance builds its own temporary database. The
 * init block points Depolar.vt at it and signs in an admin, because the stores check the session.
 * JUnit makes a new instance per test method, so tests share no data.
 */
package dorlelin.ikinciel

import dorlelin.Depolar
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.kasa.KasaDeposu
import dorlelin.veri.IkinciEl
import dorlelin.veri.Vt
import java.io.File
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class IkinciElDeposuTest {
    private val vt = Vt.ac(File.createTempFile("ikinciel", ".db").apply { delete(); deleteOnExit() }, "deneme")
    private val hesap = HesapDeposu(vt)
    private val kasa = KasaDeposu(vt, hesap)
    private val depo = IkinciElDeposu(vt, hesap, kasa)
    private val bugun = LocalDate.now().toString()

    init {
        Depolar.vt = vt
        Oturum.kullanici = Kullanici(id = 1, ad = "Yönetici", kadi = "admin", rol = Rol.YONETICI, sifre = "", izinler = emptySet())
    }

    /**
     * Buys with Nakit payment; the price defaults to 500000 and the date to today.
     */
    private fun al(seri: String = "", alis: Long = 500000, tarih: String = bugun) =
        depo.kaydet(IkinciEl(marka = "Apple", model = "iPhone 12", seri = seri, alis = alis, tarih = tarih), "Nakit")

    @Test
    fun `alis ve satis ozeti ve kasa satirlarini yazar`() {
        val id = al()
        al(alis = 300000)
        depo.sat(depo.bul(id)!!, 650000, bugun, "Ayşe", "", "Kart")
        val o = depo.ozet()
        // Traced: items bought for 500000 and 300000, with the first sold for 650000, leave one in
        // stock costing 300000. The month shows one sale with revenue 650000 and profit 650000
        // minus 500000, which is 150000.
        assertEquals(IkinciElOzeti(stoktaAdet = 1, stokMaliyet = 300000, ayAdet = 1, ayCiro = 650000, ayKar = 150000), o)
        val satirlar = kasa.gun(LocalDate.now()).filter { it.kaynakId == id }.sortedBy { it.id }
        // The purchase is written to the cash book as an expense and the sale as income. Both
        // point back to the item by kaynakId and carry their own payment type.
        assertEquals(listOf(false to 500000L, true to 650000L), satirlar.map { it.gelir to it.tutar })
        assertEquals(listOf("Nakit", "Kart"), satirlar.map { it.odeme })
        assertEquals(setOf("İkinci el"), satirlar.map { it.kaynak }.toSet())
    }

    @Test
    fun `kod ay ay sirayla verilir`() {
        al(tarih = "2026-07-05"); al(tarih = "2026-07-20"); al(tarih = "2026-08-01")
        // Codes are E, then the year and month of the purchase date, then a three-digit counter
        // that restarts each month.
        assertEquals(listOf("E202607001", "E202607002", "E202608001"), depo.tumu().map { it.kod }.sorted())
        // A record with neither brand nor model is refused.
        val e = assertThrows(IllegalStateException::class.java) { depo.kaydet(IkinciEl(seri = "123456"), null) }
        assertEquals("Marka ya da model yazın", e.message)
    }

    @Test
    fun `ayni IMEI baska kayitta bulunur`() {
        val id = al(seri = "356789012345678")
        // The serial is trimmed before lookup. The second argument is an id to leave out, so
        // searching from the record's own id finds nothing.
        assertEquals(id, depo.seriBul(" 356789012345678 ", 0)!!.id)
        assertNull(depo.seriBul("356789012345678", id))
        assertNull(depo.seriBul("1234", 0))
    }

    @Test
    fun `ikinci satis reddedilir, satis geri alinir`() {
        val id = al()
        depo.sat(depo.bul(id)!!, 600000, bugun, "", "", "Nakit")
        // Selling an item that is already sold throws and writes no cash row, so the day keeps its
        // two rows.
        val e = assertThrows(IllegalStateException::class.java) { depo.sat(depo.bul(id)!!, 700000, bugun, "", "", "Nakit") }
        assertEquals("Bu cihaz zaten satılmış.", e.message)
        assertEquals(2, kasa.gun(LocalDate.now()).size)
        depo.satisiGeriAl(depo.bul(id)!!)
        val g = depo.bul(id)!!
        // Undoing the sale returns the item to STOK with price 0 and an empty sale date, and the
        // summary drops the sale.
        assertEquals(listOf("STOK", "0", ""), listOf(g.durum, g.satisFiyat.toString(), g.satisTarih))
        assertEquals(IkinciElOzeti(1, 500000, 0, 0, 0), depo.ozet())
        assertEquals(2, kasa.gun(LocalDate.now()).size) // kasa kaydı kalır
        // A sale with no payment type is accepted after the undo.
        depo.sat(g, 610000, bugun, "", "", null)
        assertEquals(1, depo.ozet().ayAdet)
    }
}
