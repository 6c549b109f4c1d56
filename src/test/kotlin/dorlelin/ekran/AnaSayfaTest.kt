/*
 * Checks the dashboard figures and the global search against one record in each area. Setup wipes
 * the data folder, opens a new database, and builds every store into Depolar in dependency order.
 * It then signs in an admin with all permissions, because the stores read Oturum; teardown signs
 * out and closes the database. The test writes a debt, a service, a low-stock item, a second-hand
 * device and two cash rows dated today, then reads them back through anaVeriOku and genelAra.
 */
package dorlelin.ekran

import dorlelin.Depolar
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.hesap.Sifre
import dorlelin.ikinciel.IkinciElDeposu
import dorlelin.kasa.KasaDeposu
import dorlelin.kasa.KasaKaydi
import dorlelin.servis.ServisDeposu
import dorlelin.stok.StokDeposu
import dorlelin.veresiye.Cari
import dorlelin.veresiye.Hareket
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.IkinciEl
import dorlelin.veri.Klasor
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate

class AnaSayfaTest {
    @BeforeEach
    fun ac() {
        // Deleting everything under Klasor.kok before Vt.ac makes the no-argument database start
        // empty for each test.
        Klasor.kok.listFiles()?.forEach { it.deleteRecursively() }
        val vt = Vt.ac()
        val depo = HesapDeposu(vt)
        Depolar.vt = vt; Depolar.hesap = depo
        Depolar.veresiye = VeresiyeDeposu(vt, depo)
        Depolar.kasa = KasaDeposu(vt, depo)
        // Each constructor takes stores built on the lines above, so this order cannot be
        // rearranged.
        Depolar.stok = StokDeposu(vt, depo, Depolar.kasa)
        Depolar.servis = ServisDeposu(vt, depo, Depolar.kasa, Depolar.stok, Depolar.veresiye)
        Depolar.ikinciEl = IkinciElDeposu(vt, depo, Depolar.kasa)
        // kurulum = true lets the first user be added while nobody is signed in; the returned
        // admin becomes the session user.
        Oturum.kullanici = depo.ekle(Kullanici(ad = "Ali", kadi = "ali", rol = Rol.YONETICI, sifre = Sifre.kayit("x"), izinler = Izin.entries.toSet()), kurulum = true)
    }

    @AfterEach
    fun kapat() { Oturum.kullanici = null; Depolar.vt.kapat() }

    @Test
    fun `pano sayilari kayitlarla tutar, genel arama her bolumde bulur`() {
        val bugun = LocalDate.now().toString()
        val cari = Depolar.veresiye.cariKaydet(Cari(ad = "Mehmet Öztürk", telefon = "05321112233"))
        Depolar.veresiye.hareketEkle(Hareket(cariId = cari, tarih = bugun, borc = true, tutar = 1500))
        Depolar.servis.kaydet(Servis(musteri = "Ayşe Demir", cihaz = "Redmi Note 9", ariza = "ekran", ucret = 800))
        Depolar.stok.kaydet(Stok(ad = "Şarj kablosu", adet = 1, kritik = 2, alis = 20, satis = 50))
        Depolar.ikinciEl.kaydet(IkinciEl(marka = "Apple", model = "iPhone 11", seri = "356789012345678", alis = 9000), null)
        Depolar.kasa.ekle(KasaKaydi(tarih = bugun, gelir = true, tutar = 250, aciklama = "kılıf"))
        Depolar.kasa.ekle(KasaKaydi(tarih = bugun, gelir = false, tutar = 100, aciklama = "çay"))

        val v = anaVeriOku()
        // Traced: the one service with fee 800 gives tamirde 1 and alinacak 800. The debt of 1500
        // gives alacak 1500 from one debtor. The two cash rows give 250 income and 100 expense.
        // The stock item with adet 1 against kritik 2 counts as critical.
        assertEquals(1, v.tamirde)
        assertEquals(800, v.alinacak)
        assertEquals(1, v.acikServisler.size)
        assertEquals(1500, v.alacak)
        assertEquals(1, v.borclu)
        assertEquals(250, v.gunGelir)
        assertEquals(100, v.gunGider)
        assertEquals(1, v.kritikStok)
        assertEquals(1, v.ikinciStok)

        // Queries match regardless of case and Turkish letters: ozturk finds Öztürk and sarj finds
        // Şarj. The device text finds the service by its customer.
        assertEquals(listOf("Mehmet Öztürk"), genelAra("ozturk").cariler.map { it.cari.ad })
        assertEquals(listOf("Ayşe Demir"), genelAra("redmi").servisler.map { it.musteri })
        assertEquals(listOf("Şarj kablosu"), genelAra("sarj").stoklar.map { it.ad })
        assertEquals(1, genelAra("iphone").cihazlar.size)
        // A query made only of spaces returns an empty result.
        assertTrue(genelAra("   ").bos)
    }
}
