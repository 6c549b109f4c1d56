/*
 * Tests the credit-account store: balances from charges and collections, the summary and month
 * totals, filtering, searching and sorting accounts, matching phone numbers across formats,
 * closing an account, and input and permission rules. Each test opens a new database in a JUnit
 * temp directory and logs in an administrator. After each test the user is logged out and the
 * database is closed. Sums are whole numbers, and a charge (`borc = true`) raises the balance
 * while a collection lowers it.
 */
package dorlelin.veresiye

import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.hesap.YetkiYok
import dorlelin.veri.Vt
import java.io.File
import java.time.LocalDate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VeresiyeDeposuTest {
    @TempDir lateinit var dir: File
    private lateinit var vt: Vt
    private lateinit var depo: VeresiyeDeposu
    private val bugun = LocalDate.now()

    @BeforeEach fun ac() {
        vt = Vt.ac(File(dir, "t.db"), "test-anahtari")
        depo = VeresiyeDeposu(vt, HesapDeposu(vt))
        Oturum.kullanici = Kullanici(1, "Yönetici", "yon", Rol.YONETICI, "", emptySet())
    }

    @AfterEach fun kapat() { Oturum.kullanici = null; vt.kapat() }

    private fun cari(ad: String, tel: String = "") = depo.cariKaydet(Cari(ad = ad, telefon = tel))
    /**
     * `gunOnce` backdates the movement by that many days, which is how the overdue filter is
     * driven.
     */
    private fun hareket(id: Long, borc: Boolean, tutar: Long, gunOnce: Long = 0) =
        depo.hareketEkle(Hareket(cariId = id, tarih = bugun.minusDays(gunOnce).toString(), borc = borc, tutar = tutar))

    @Test fun borcVeTahsilatBakiyeyiVeToplamlariVerir() {
        val ali = cari("Ali Veli")
        hareket(ali, true, 1500)
        hareket(ali, false, 400)
        // A charge of 1500 less a collection of 400 leaves 1100.
        assertEquals(1100, depo.bakiye(ali))
        assertEquals(1100, depo.liste("", CariFiltre.TUMU, CariSira.AD).single().bakiye)
        // The summary holds the total owed, the debtor count, the account count and the overdue
        // count.
        assertEquals(VeresiyeOzeti(1100, 1, 1, 0), depo.ozet())
        // This month's totals come as collections to charges: 400 and 1500.
        assertEquals(400L to 1500L, depo.buAy())
    }

    @Test fun filtreAramaVeSiralama() {
        val borclu = cari("Zeki", "0532 111 22 33"); hareket(borclu, true, 300)
        val geciken = cari("Ayşe"); hareket(geciken, true, 900, gunOnce = 90)
        val eksi = cari("Mehmet"); hareket(eksi, false, 50)
        cari("Sıfır")
        fun adlar(f: CariFiltre, s: CariSira = CariSira.AD, q: String = "") = depo.liste(q, f, s).map { it.cari.ad }
        // Only accounts with a positive balance count as debtors, sorted by name.
        assertEquals(listOf("Ayşe", "Zeki"), adlar(CariFiltre.BORCLU))
        assertEquals(listOf("Ayşe"), adlar(CariFiltre.GECIKEN))
        assertEquals(listOf("Mehmet"), adlar(CariFiltre.ALACAKLI))
        // Sorting by balance puts the largest first: 900, 300, 0, then −50.
        assertEquals(listOf("Ayşe", "Zeki", "Sıfır", "Mehmet"), adlar(CariFiltre.TUMU, CariSira.BAKIYE))
        assertEquals("Ayşe", adlar(CariFiltre.TUMU, CariSira.GECIKME).first())
        // A search matches digits inside the phone number, and "ayş" matches the name ignoring
        // case.
        assertEquals(listOf("Zeki"), adlar(CariFiltre.TUMU, q = "22 33"))
        assertEquals(listOf("Ayşe"), adlar(CariFiltre.TUMU, q = "ayş"))
        // The total is 300 + 900 = 1200. Mehmet's credit of −50 is not subtracted.
        assertEquals(VeresiyeOzeti(1200, 2, 4, 1), depo.ozet())
        depo.siraAyariYaz(CariSira.BAKIYE.name)
        assertEquals("BAKIYE", depo.siraAyari())
    }

    @Test fun ayniTelefonBaskaCaridaBulunur() {
        val a = cari("Ali", "0532 111 22 33")
        // Numbers are compared after normalisation, so a +90 form with brackets and dashes finds
        // the stored 0532 number.
        assertEquals(a, depo.telefonlaBul("+90 (532) 111-2233")?.id)
        // `haric` leaves out the given account, so a number that only matches that account finds
        // nothing.
        assertNull(depo.telefonlaBul("+90 532 111 22 33", haric = a))
        // A number missing the area code does not match.
        assertNull(depo.telefonlaBul("111 22 33"))
    }

    @Test fun hesapKapatmaVeKurallar() {
        val c = cari("Ali")
        hareket(c, true, 700)
        depo.hesabiSifirla(depo.cari(c)!!)
        assertEquals(0, depo.bakiye(c))
        assertEquals("Hesap kapatıldı", depo.hareketler(c).last().aciklama)
        // Closing the account writes a 700 collection, so this month shows 700 collected against
        // 700 charged.
        assertEquals(700L to 700L, depo.buAy())
        assertEquals("Ad boş olamaz", assertThrows<IllegalArgumentException> { cari("  ") }.message)
        assertEquals("Tutar sıfırdan büyük olmalı",
            assertThrows<IllegalArgumentException> { hareket(c, true, 0) }.message)
        // Staff with only the `SATIS` permission can still add a charge but cannot reset an
        // account.
        Oturum.kullanici = Kullanici(2, "Personel", "per", Rol.PERSONEL, "", setOf(Izin.SATIS))
        hareket(c, true, 100)
        // The refusal names the missing `SIFIRLA` permission, and the balance stays at 100.
        assertEquals(Izin.SIFIRLA, assertThrows<YetkiYok> { depo.hesabiSifirla(depo.cari(c)!!) }.izin)
        assertEquals(100, depo.bakiye(c))
    }
}
