/*
 * Tests accounts on a fresh database each time: setup wipes the data folder, opens the database
 * and clears the session, and teardown closes it. One test walks through first setup with an
 * admin, its password and a recovery code. The other checks who may add users and that user names
 * clash regardless of case.
 */
package dorlelin.hesap

import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class HesapDeposuTest {
    private lateinit var vt: Vt
    private lateinit var depo: HesapDeposu

    @BeforeEach
    fun ac() {
        Klasor.kok.listFiles()?.forEach { it.deleteRecursively() }
        vt = Vt.ac()
        depo = HesapDeposu(vt)
        Oturum.kullanici = null
    }

    @AfterEach
    fun kapat() { Oturum.kullanici = null; vt.kapat() }

    @Test
    fun `kurulumda eklenen yoneticinin sifresi dogrulanir, yanlisi tutmaz, kurtarma kodu tutar`() {
        assertFalse(depo.kurulumYapildi())
        val y = depo.ekle(Kullanici(ad = "Ayşe Yılmaz", kadi = "ayse", rol = Rol.YONETICI,
            sifre = Sifre.kayit("gizli123"), izinler = emptySet()), kurulum = true)
        val kod = Sifre.kurtarmaKoduUret()
        depo.kurtarmaKaydet(kod)
        depo.kurulumuBitir()

        assertTrue(depo.kurulumYapildi())
        val k = depo.kullanicilar().single()
        assertEquals(y.id, k.id)
        // The admin ends up with every permission, although it was added with an empty set.
        assertEquals(Izin.entries.toSet(), k.izinler)
        assertTrue(Sifre.dogru("gizli123", k.sifre))
        assertFalse(Sifre.dogru("gizli124", k.sifre))
        // The recovery code is still accepted lower-cased and with spaces in place of its dashes.
        assertTrue(depo.kurtarmaDogru(kod.lowercase().replace("-", " ")))
        assertFalse(depo.kurtarmaDogru("AAAA-BBBB-CCCC"))
    }

    @Test
    fun `kurulum disinda kullanici eklemek yonetici ister, kullanici adi buyuk kucuk harfe bakmadan tekildir`() {
        val y = depo.ekle(Kullanici(ad = "Ali", kadi = "ali", rol = Rol.YONETICI, sifre = Sifre.kayit("x1"), izinler = emptySet()), kurulum = true)
        val personel = Kullanici(ad = "Veli", kadi = "veli", rol = Rol.PERSONEL, sifre = Sifre.kayit("x2"), izinler = setOf(Izin.KASA))
        // With no one signed in, adding a user outside setup is refused.
        assertThrows(YetkiYok::class.java) { depo.ekle(personel) }
        // kurulum = true skips the check, so a staff user can be created and signed in; that staff
        // session is refused as well.
        Oturum.kullanici = depo.ekle(personel.copy(kadi = "veli2"), kurulum = true)
        assertThrows(YetkiYok::class.java) { depo.ekle(personel) }

        Oturum.kullanici = y
        val v = depo.ekle(personel)
        assertEquals(setOf(Izin.KASA), depo.kullanici(v.id)!!.izinler)
        // VELI clashes with the existing veli.
        assertThrows(Exception::class.java) { depo.ekle(personel.copy(kadi = "VELI")) }
    }
}
