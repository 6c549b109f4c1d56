/*
 * Tests how service records move through their lifecycle and touch the other stores: opening,
 * marking ready and delivering a job, adding and removing parts, taking payments, deferring a
 * balance to a credit account, filling message templates and importing legacy rows. Before each
 * test, `kur` opens a fresh encrypted database in a temp folder and builds the stores in
 * dependency order: account, till, stock, credit, then the service store that uses all four. It
 * also logs in an administrator, because the stores act on `Oturum.kullanici`. Each test checks
 * the service record's effects on the till and stock rows.
 */
package dorlelin.servis

import dorlelin.hesap.EskiVeri
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.kasa.KasaDeposu
import dorlelin.stok.StokDeposu
import dorlelin.veresiye.Cari
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.Servis
import dorlelin.veri.ServisDurum
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServisDeposuTest {
    /**
     * One temp folder holds every database in this class; `kur` reopens the same `t.db` file
     * before each test.
     */
    private val klasor: File = Files.createTempDirectory("servis-test").toFile().also { it.deleteOnExit() }
    private lateinit var vt: Vt
    private lateinit var kasa: KasaDeposu
    private lateinit var stok: StokDeposu
    private lateinit var veresiye: VeresiyeDeposu
    private lateinit var depo: ServisDeposu

    @BeforeEach
    fun kur() {
        vt = Vt.ac(File(klasor, "t.db"), "deneme-anahtari")
        val hesap = HesapDeposu(vt)
        kasa = KasaDeposu(vt, hesap)
        stok = StokDeposu(vt, hesap, kasa)
        veresiye = VeresiyeDeposu(vt, hesap)
        depo = ServisDeposu(vt, hesap, kasa, stok, veresiye)
        Oturum.kullanici = Kullanici(ad = "Usta", kadi = "usta", rol = Rol.YONETICI, sifre = "x", izinler = emptySet())
    }

    /**
     * Saves a new job and reads it back by the returned id, so each test works with the stored
     * record and its generated fields. The default fee of 800 is the base for the sums in later
     * tests.
     */
    private fun ac(ucret: Long = 800) =
        depo.bul(depo.kaydet(Servis(musteri = "Ali Veli", telefon = "0532 111 22 33", cihaz = "Redmi Note 8", ariza = "Ekran kırık", ucret = ucret)))!!

    @Test
    fun `acilan kayit hazira alinip teslim edilince olaylar sayaclar ve kasa dogru`() {
        val s = ac()
        // A freshly opened job counts as open.
        assertEquals(1, depo.sayaclar().acik)
        depo.durumDegistir(s, ServisDurum.HAZIR)
        // In the ready state the job counts as `hazir` and still as `acik`, so `acik` counts every
        // job not yet delivered.
        assertEquals(ServisSayaclari(tamirde = 0, hazir = 1, iade = 0, bugunTeslim = 0, acik = 1), depo.sayaclar())
        // Paying the full 800 fee on delivery leaves nothing outstanding and writes one till
        // income row.
        depo.teslimEt(depo.bul(s.id)!!, 800, "Nakit")

        val son = depo.bul(s.id)!!
        assertEquals(ServisDurum.TESLIM, son.durumu)
        assertEquals(0L, son.kalan)
        assertEquals(listOf("ALINDI", "HAZIR", "TESLIM"), depo.olaylar(s.id).map { it.durum })
        // After delivery the job leaves `hazir` and `acik` and is counted only in today's
        // deliveries.
        assertEquals(ServisSayaclari(0, 0, 0, 1, 0), depo.sayaclar())
        val satir = kasa.gun(LocalDate.now()).single()
        // The till row is income for the full fee and carries the job id as its source.
        assertTrue(satir.gelir); assertEquals(800L, satir.tutar); assertEquals(s.id, satir.kaynakId)
        // A delivered job cannot be delivered again, and the rejected call adds no second till
        // row.
        assertThrows<IllegalArgumentException> { depo.teslimEt(son, 800, "Nakit") }
        assertEquals(1, kasa.gun(LocalDate.now()).size)
    }

    @Test
    fun `parca stoktan duser, fazlasi reddedilir, silinince stoga ve ucrete geri doner`() {
        val s = ac()
        val id = stok.kaydet(Stok(ad = "Ekran", adet = 3, satis = 400))
        // With 3 in stock, taking 2 at 400 each leaves 1 in stock and raises the fee from 800 to
        // 800 + 2 × 400 = 1600.
        depo.parcaEkle(s, stok.bul(id), "", 2, 400, ucreteEkle = true)
        assertEquals(1, stok.bul(id)!!.adet)
        assertEquals(1600L, depo.bul(s.id)!!.ucret)
        // A second request for 2 fails because only 1 remains, and no part row is added.
        assertThrows<IllegalArgumentException> { depo.parcaEkle(s, stok.bul(id), "", 2, 400, true) }
        assertEquals(1, depo.parcalar(s.id).size)
        // Removing the part returns both units to stock and takes 800 back off the fee.
        depo.parcaSil(s, depo.parcalar(s.id).single())
        assertEquals(3, stok.bul(id)!!.adet)
        assertEquals(800L, depo.bul(s.id)!!.ucret)
    }

    @Test
    fun `veresiyeye teslimde borc cariye yazilir, kasaya yazilmaz`() {
        val s = ac()
        val cari = veresiye.cariKaydet(Cari(ad = "Ali Veli"))
        // 300 paid in cash up front goes to the till; the remaining 500 is then handed to the
        // credit account on delivery.
        depo.odemeAl(s, 300, "Nakit")
        depo.teslimEt(depo.bul(s.id)!!, 500, "Nakit", cari)
        assertEquals(500L, veresiye.bakiye(cari))
        // Only the earlier 300 payment reaches the till; the 500 becomes debt on the credit
        // account.
        assertEquals(listOf(300L), kasa.gun(LocalDate.now()).map { it.tutar })
        assertEquals(0L, depo.bul(s.id)!!.kalan)
    }

    @Test
    fun `sablon kayittan doldurulur, ozel metin saklanir ve sifirlanir`() {
        // `copy` changes only the in-memory object, so the template is filled from a job with 300
        // paid that is never saved.
        val s = ac().copy(alinan = 300)
        // The default ready template shows the customer, device, job number and a
        // remaining-payment line.
        val m = WpSablon.doldur(s, WpSablon.oku(vt, "HAZIR"))
        assertTrue("Ali Veli" in m && "Redmi Note 8" in m && s.no in m && "Kalan ödeme" in m, m)
        // A custom template is stored per status and uses the `{musteri}`, `{no}` and `{kalan}`
        // placeholders.
        WpSablon.yaz(vt, "HAZIR", "{musteri}: {no} hazır, {kalan} TL")
        assertEquals("Ali Veli: ${s.no} hazır, ${WpSablon.doldur(s, "{kalan}")} TL", WpSablon.doldur(s, WpSablon.oku(vt, "HAZIR")))
        // Writing null removes the custom text, so reading falls back to the built-in default.
        WpSablon.yaz(vt, "HAZIR", null)
        assertEquals(WpSablon.varsayilan("HAZIR"), WpSablon.oku(vt, "HAZIR"))
    }

    @Test
    fun `eski servis kayitlari numaralariyla bir kez aktarilir`() {
        val eski = File(klasor, "eski.db")
        // Builds a legacy SQLite file with two service rows. Row 20 has an empty date and a status
        // the importer does not know.
        DriverManager.getConnection("jdbc:sqlite:" + eski.absolutePath).use { c ->
            c.createStatement().use {
                it.execute("CREATE TABLE servis(id INTEGER PRIMARY KEY, tarih TEXT, musteri TEXT, cihaz TEXT, durum TEXT, ucret INTEGER)")
                it.execute("INSERT INTO servis VALUES (17, '2024-03-01', 'Ayşe', 'iPhone 8', 'HAZIR', 900), (20, '', 'Can', 'A52', 'BILINMEZ', 0)")
            }
        }
        val veri = EskiVeri.bul(eski)!!
        // Both rows are imported and keep their original ids.
        assertEquals(2, depo.eskidenAktar(veri))
        assertEquals(listOf(20L, 17L), depo.tumu().map { it.id })
        // A known legacy status is kept, and the unknown one becomes `ALINDI`.
        assertEquals(ServisDurum.HAZIR, depo.bul(17)!!.durumu)
        assertEquals(ServisDurum.ALINDI, depo.bul(20)!!.durumu)
        // A second import from the same source returns null and adds nothing.
        assertNull(depo.eskidenAktar(veri))
    }
}
