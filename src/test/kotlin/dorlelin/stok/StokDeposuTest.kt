/*
 * Tests the stock store: goods receipts and sales that also write till rows, barcode uniqueness
 * and EAN-13 generation, low-stock and out-of-stock summaries, dollar prices converted with a shop
 * rate and markup, and the exchange-rate fetch with its cache. One database is opened per test
 * instance and shared with `Depolar.vt` because `Doviz` reads its settings there. An administrator
 * is logged in before any store call. The rate tests write the `doviz_kur` and `doviz_sunucu`
 * settings directly to control what `Doviz` sees.
 */
package dorlelin.stok

import com.sun.net.httpserver.HttpServer
import dorlelin.Depolar
import dorlelin.ekran.Doviz
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.kasa.KasaDeposu
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StokDeposuTest {
    /**
     * The temp file is deleted first so `Vt.ac` can create the database at that path.
     */
    private val vt = Vt.ac(File.createTempFile("stok", ".db").apply { delete(); deleteOnExit() }, "deneme")
    private val hesap = HesapDeposu(vt)
    private val kasa = KasaDeposu(vt, hesap)
    private val depo = StokDeposu(vt, hesap, kasa)

    init {
        Depolar.vt = vt
        Oturum.kullanici = Kullanici(id = 1, ad = "Yönetici", kadi = "admin", rol = Rol.YONETICI, sifre = "", izinler = emptySet())
    }

    @Test
    fun `mal girisi ve satis adedi ve kasa satirlarini yazar`() {
        // Starting with 2 units, a receipt of 3 makes 5 and a sale of 4 leaves 1.
        val id = depo.kaydet(Stok(ad = "Şarj kablosu", adet = 2, alis = 1000, satis = 1500))
        depo.giris(depo.bul(id)!!, 3, null, kasayaGider = true, odeme = "Nakit")
        depo.sat(depo.bul(id)!!, 4, 1500, "Kart", kasaya = true)
        assertEquals(1, depo.bul(id)!!.adet)
        val satirlar = kasa.gun(LocalDate.now()).sortedBy { it.id }
        // The receipt is an expense of 3 × 1000 = 3000 and the sale is income of 4 × 1500 = 6000,
        // in that order of id.
        assertEquals(listOf(false to 3000L, true to 6000L), satirlar.map { it.gelir to it.tutar })
        assertEquals(listOf("Nakit", "Kart"), satirlar.map { it.odeme })
        // Both till rows point back to this product through the source name and id.
        assertTrue(satirlar.all { it.kaynak == "Stok" && it.kaynakId == id })
        // Stoktakinden fazlası satılamaz; kasaya da bir şey yazılmaz.
        assertThrows(IllegalArgumentException::class.java) { depo.sat(depo.bul(id)!!, 2, 1500, "Nakit", kasaya = true) }
        // The failed sale leaves the till with the same two rows.
        assertEquals(2, kasa.gun(LocalDate.now()).size)
        // Movements are listed newest first and include the starting quantity of 2 as its own
        // movement.
        assertEquals(listOf(-4, 3, 2), depo.hareketler(id).map { it.degisim })
    }

    @Test
    fun `ayni barkod ikinci urunde reddedilir`() {
        val id = depo.kaydet(Stok(ad = "Kılıf", kod = "2000000000008"))
        // Saving a product again with its own barcode is allowed.
        depo.kaydet(depo.bul(id)!!.copy(ad = "Kılıf siyah")) // kendi barkoduyla kaydedilir
        val e = assertThrows(IllegalStateException::class.java) { depo.kaydet(Stok(ad = "Cam", kod = "2000000000008")) }
        // The error names the product that now holds the barcode, so it shows the renamed title.
        assertEquals("Bu barkod zaten 'Kılıf siyah' ürününde var", e.message)
    }

    @Test
    fun `ean13 kontrol hanesi ve yeni barkod`() {
        // These values follow the EAN-13 rule of weighting digits alternately 1 and 3. For
        // 200000000000 the weighted sum is 2, and 10 − 2 = 8.
        assertEquals(1, ean13Kontrol("400638133393"))
        assertEquals(8, ean13Kontrol("200000000000"))
        val kod = depo.yeniBarkod()
        // Generated barcodes are 13 digits starting with 2, and the last digit is the check digit
        // of the first twelve.
        assertTrue(kod.length == 13 && kod.startsWith("2"))
        assertEquals(kod.last() - '0', ean13Kontrol(kod.take(12)))
        // Etiket için barkodsuz ürüne barkod verilir ve kaydedilir.
        val id = depo.kaydet(Stok(ad = "Kulaklık"))
        // `urunKodlu` gives a barcode to a product that has none and saves it, so the stored
        // record matches the returned one.
        val kodlu = depo.urunKodlu(depo.bul(id)!!)
        assertEquals(kodlu.kod, depo.bul(id)!!.kod)
        assertEquals(kodlu.kod.last() - '0', ean13Kontrol(kodlu.kod.take(12)))
    }

    @Test
    fun `azalan ve tukenen sayilari`() {
        depo.kaydet(Stok(ad = "A", adet = 0, kritik = 2))
        depo.kaydet(Stok(ad = "B", adet = 2, kritik = 2, alis = 100, satis = 150))
        depo.kaydet(Stok(ad = "C", adet = 10, kritik = 2, alis = 10, satis = 20))
        val o = depo.ozet()
        // A has 0 units and is counted only as out of stock. B has 2 units with a threshold of 2
        // and is counted as low, so a quantity equal to the threshold counts as low.
        assertEquals(listOf(3, 1, 1), listOf(o.cesit, o.dusuk, o.tukenen))
        // Cost is 2 × 100 + 10 × 10 = 300 and sale value is 2 × 150 + 10 × 20 = 500. The empty
        // product A adds nothing.
        assertEquals(300L to 500L, o.maliyet to o.satisDegeri)
        // The filter on `adet > 0` drops the empty product, leaving B as the only low item.
        assertEquals(listOf("B"), depo.liste("", null, dusuk = true).filter { it.adet > 0 }.map { it.ad })
    }

    @Test
    fun `dolar fiyati dukkan kuru ve payla TL olur`() {
        // The rate setting has the form USD;EUR;fetch time in milliseconds. The current time keeps
        // it fresh, so no fetch is tried.
        vt.ayarYaz("doviz_kur", "30.0;33.0;${System.currentTimeMillis()}")
        // A markup of 2 percent is stored as the `doviz_pay` setting.
        Doviz.payDegisti(2)
        assertEquals("2", vt.ayar("doviz_pay"))
        val id = depo.kaydet(Stok(ad = "Telefon", doviz = "USD", alisDoviz = 10000, satisDoviz = 12000, adet = 1))
        val s = depo.bul(id)!!
        // Prices are converted with the USD rate and the markup: 10000 × 30 × 1.02 = 306000 and
        // 12000 × 30 × 1.02 = 367200.
        assertEquals(306000L to 367200L, s.alis to s.satis)
        // Kur yokken dolar alışı TL'ye çevrilemez.
        vt.ayarYaz("doviz_kur", null)
        // With the rate cleared, a receipt with a dollar purchase price of 100 is rejected instead
        // of being converted.
        assertThrows(IllegalArgumentException::class.java) { depo.giris(s, 1, 100, false, "Nakit") }
    }

    @Test
    fun `kur sayfasi okunur, bir saat onbellekte kalir`() {
        // A minimal rate page with a USD and a EUR selling rate. It is a `var` so the handler can
        // serve a changed page later.
        var sayfa = """<Tarih_Date><Currency Kod="USD"><Unit>1</Unit><ForexSelling>32.51</ForexSelling></Currency>
            <Currency Kod="EUR"><ForexSelling>35.10</ForexSelling></Currency></Tarih_Date>"""
        var istek = 0
        val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/kurlar/today.xml") { h ->
                istek++
                val b = sayfa.toByteArray(); h.sendResponseHeaders(200, b.size.toLong()); h.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            // Points `Doviz` at the local server and clears the stored rate, so the first update
            // must fetch.
            vt.ayarYaz("doviz_sunucu", "http://127.0.0.1:${sunucu.address.port}/")
            vt.ayarYaz("doviz_kur", null)
            Doviz.guncelleGerekirse()
            Doviz.guncelleGerekirse()
            // The second call inside the hour is served from the stored rate, so the server sees
            // one request.
            assertEquals(1, istek)
            assertEquals(32.51 to 35.10, Doviz.oku()!!.let { it.usd to it.eur })
            // Bir saatten eski önbellek yeniden çekilir; bozuk sayfa eski kuru bırakır.
            vt.ayarYaz("doviz_kur", "30.0;33.0;${System.currentTimeMillis() - 3_700_000L}")
            sayfa = sayfa.replace("EUR", "GBP")
            Doviz.guncelleGerekirse()
            assertEquals(2, istek)
            // The new page has no EUR entry, so the update fails and the stored 30.0 rate stays.
            assertEquals(30.0, Doviz.oku()!!.usd)
            // `cek` returns null for a page missing one of the rates.
            assertNull(Doviz.cek())
        } finally {
            sunucu.stop(0)
        }
    }
}
