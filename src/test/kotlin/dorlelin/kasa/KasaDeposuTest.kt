/*
 * Tests the cash book on a fresh database in a JUnit temp folder each time, signed in as an admin.
 * The cases cover day, month and year totals, search, the last-price and last-payment memory,
 * permission checks, and rows the second-hand store writes into the same book. All dates hang off
 * one fixed day, so month and year grouping is predictable.
 */
package dorlelin.kasa

import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.hesap.Rol
import dorlelin.hesap.YetkiYok
import dorlelin.ikinciel.IkinciElDeposu
import dorlelin.veri.IkinciEl
import dorlelin.veri.Vt
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class KasaDeposuTest {
    @TempDir lateinit var dir: File
    private lateinit var vt: Vt
    private lateinit var hesap: HesapDeposu
    private lateinit var kasa: KasaDeposu
    private val gun = LocalDate.of(2026, 3, 14)

    @BeforeEach fun ac() {
        vt = Vt.ac(File(dir, "t.db"), "test-anahtari")
        hesap = HesapDeposu(vt)
        kasa = KasaDeposu(vt, hesap)
        Oturum.kullanici = Kullanici(1, "Yönetici", "yon", Rol.YONETICI, "", emptySet())
    }

    @AfterEach fun kapat() { Oturum.kullanici = null; vt.kapat() }

    /**
     * Builds a row on the fixed day unless another date is given.
     */
    private fun kayit(gelir: Boolean, tutar: Long, aciklama: String, odeme: String, tarih: LocalDate = gun) =
        KasaKaydi(tarih = tarih.toString(), gelir = gelir, tutar = tutar, aciklama = aciklama, odeme = odeme)

    @Test fun gunAyVeYilToplamlari() {
        kasa.ekle(kayit(true, 500, "Kılıf", "Nakit"))
        kasa.ekle(kayit(true, 300, "Şarj aleti", "Kart"))
        kasa.ekle(kayit(false, 200, "Kira", "Nakit"))
        kasa.ekle(kayit(true, 1000, "Tamir", "Kart", gun.plusMonths(1)))
        // Traced: income is 500 plus 300, which is 800, expense is 200 and net is 600. Per payment
        // type, Nakit nets 500 minus 200, which is 300, and Kart nets 300. Havale appears with 0
        // though no row uses it.
        val o = kasa.ozet(kasa.gun(gun))
        assertEquals(800, o.gelir); assertEquals(200, o.gider); assertEquals(600, o.net)
        assertEquals(mapOf("Nakit" to 300L, "Kart" to 300L, "Havale" to 0L), o.odemeye)
        // Only days with rows appear in the month map, and the row a month later is left out.
        assertEquals(mapOf(gun to 600L), kasa.ayNetleri(YearMonth.from(gun)))
        // The year view keys by month number and puts the later 1000 income under month 4.
        assertEquals(mapOf(3 to Toplam(2, 800, 200), 4 to Toplam(1, 1000, 0)), kasa.aylik(2026))
    }

    @Test fun aramaOnerilerVeDuzeltme() {
        kasa.ekle(kayit(true, 250, "Ekran koruyucu", "Nakit"))
        kasa.ekle(kayit(true, 280, "Ekran koruyucu", "Nakit"))
        val id = kasa.ekle(kayit(true, 300, "Cam kılıf", "Kart", gun.minusDays(3)))
        // kılıf matches only Cam kılıf, the row dated three days earlier.
        assertEquals(listOf(id), kasa.ara("kılıf").map { it.id })
        // The query is trimmed and matched regardless of case, and a blank query returns nothing.
        assertEquals(2, kasa.ara(" EKRAN ").size)
        assertTrue(kasa.ara("  ").isEmpty())
        // For each description the latest amount wins, so Ekran koruyucu shows 280, not 250.
        assertEquals(mapOf("Ekran koruyucu" to 280L, "Cam kılıf" to 300L), kasa.sonFiyatlar())
        kasa.guncelle(kasa.ara("kılıf").single().copy(tutar = 350, odeme = "Havale"))
        assertEquals("Havale" to 350L, kasa.gun(gun.minusDays(3)).single().let { it.odeme to it.tutar })
        kasa.sonOdemeYaz("Kart"); assertEquals("Kart", kasa.sonOdeme())
        // A payment name outside the known ones reads back as Nakit.
        kasa.sonOdemeYaz("Çek"); assertEquals("Nakit", kasa.sonOdeme())
        assertEquals("Tutar sıfırdan büyük olmalı",
            assertThrows<IllegalArgumentException> { kasa.ekle(kayit(true, 0, "Boş", "Nakit")) }.message)
    }

    @Test fun yetkiDenetimi() {
        Oturum.kullanici = Kullanici(2, "Personel", "per", Rol.PERSONEL, "", setOf(Izin.SATIS))
        // Staff holding only SATIS may add an expense, but deleting throws YetkiYok naming the
        // missing SILME permission.
        val id = kasa.ekle(kayit(false, 40, "Çay", "Nakit"))
        assertEquals(Izin.SILME, assertThrows<YetkiYok> { kasa.sil(kasa.gun(gun).single()) }.izin)
        Oturum.kullanici = null
        // With no session even adding is refused, and the day keeps only the first row.
        assertThrows<YetkiYok> { kasa.ekle(kayit(true, 10, "X", "Nakit")) }
        assertEquals(listOf(id), kasa.gun(gun).map { it.id })
    }

    @Test fun baskaDepolarinSatirlariGundeGorunur() {
        val ie = IkinciElDeposu(vt, hesap, kasa)
        val id = ie.kaydet(IkinciEl(marka = "Marka", model = "X1", alis = 4000, tarih = gun.toString()), "Nakit")
        ie.sat(ie.bul(id)!!, 5500, gun.toString(), "Ayşe", "", "Kart")
        val l = kasa.gun(gun)
        // The card sale of 5500 and the cash purchase of 4000 both land on the day, listed income
        // first, each tied to the item's id.
        assertEquals(listOf(true to 5500L, false to 4000L), l.map { it.gelir to it.tutar })
        assertEquals(listOf("Kart", "Nakit"), l.map { it.odeme })
        assertEquals(listOf(id, id), l.map { it.kaynakId })
        // The cash purchase counts against Nakit as minus 4000.
        assertEquals(mapOf("Nakit" to -4000L, "Kart" to 5500L, "Havale" to 0L), kasa.ozet(l).odemeye)
    }
}
