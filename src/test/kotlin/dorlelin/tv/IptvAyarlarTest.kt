/*
 * Tests IPTV per-profile settings through an in-memory `AyarDeposu`: resume points, a hashed PIN
 * with per-profile locked groups, and programme reminders. Every setting is keyed by a profile id,
 * so writes under "p" must never show up under "q".
 */
package dorlelin.tv

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IptvAyarlarTest {
    /**
     * In-memory settings store. Writing null removes the key, which is how stored values are
     * cleared.
     */
    private class Harita : AyarDeposu {
        val m = HashMap<String, String>()
        override fun oku(anahtar: String) = m[anahtar]
        override fun yaz(anahtar: String, deger: String?) { if (deger == null) m.remove(anahtar) else m[anahtar] = deger }
    }

    @Test
    fun `devam noktasi yalniz 30 sn sonrasinda ve sona yaklasmadan tutulur`() {
        val a = IptvAyarlar(Harita())
        // A position 10 minutes into an hour is kept as a resume point.
        a.devamKaydet("p", "f1", 600_000, 3_600_000)
        assertEquals(600_000L, a.devam("p", "f1")?.konumMs)
        // 20 seconds in is below the 30-second floor, so nothing is stored.
        a.devamKaydet("p", "f2", 20_000, 3_600_000)
        assertNull(a.devam("p", "f2"))
        // 3,600,000 − 3,500,000 = 100,000 ms left is under two minutes, so the earlier resume
        // point for f1 is cleared.
        a.devamKaydet("p", "f1", 3_500_000, 3_600_000)   // son 2 dakikada: bitmiş sayılır
        assertNull(a.devam("p", "f1"))
        assertTrue(a.devamlar("q").isEmpty())
    }

    @Test
    fun `grup PIN'i karma olarak saklanir, kilit ve gizleme profil basinadir`() {
        val d = Harita(); val a = IptvAyarlar(d)
        assertTrue(a.pinDogru("bir şey"))          // PIN yokken her şey geçer
        a.pinAyarla("1234")
        assertTrue(a.pinDogru("1234")); assertFalse(a.pinDogru("4321"))
        // The stored values must not contain the PIN in plain text.
        assertFalse(d.m.values.any { "1234" in it })
        // Toggling the same group key once locks it and a second time unlocks it. Live-channel
        // groups get the `c:` prefix.
        a.grupKilidiDegistir("p", grupAnahtari(IcerikTuru.CANLI, "Yetişkin"))
        assertEquals(setOf("c:Yetişkin"), a.kilitliGruplar("p")); assertTrue(a.kilitliGruplar("q").isEmpty())
        a.grupKilidiDegistir("p", "c:Yetişkin")
        assertTrue(a.kilitliGruplar("p").isEmpty())
        a.pinAyarla(null)
        assertTrue(a.pinDogru("0000"))
    }

    @Test
    fun `hatirlatma bir dakika once gelir, ikinci ekleme kaldirir, gecmis olan duser`() {
        val d = Harita()
        // The programme starts one hour from now and runs 1000 seconds.
        val b = java.time.Instant.now().epochSecond + 3600
        val h = Hatirlatma("k1", "Kanal", "Haber", b, b + 1000)
        // Adding returns true; adding the same reminder again removes it and returns false.
        assertTrue(hatirlatmaDegistir(d, "p", h))
        assertEquals(listOf(h), hatirlatmalar(d, "p"))
        // A reminder becomes due exactly 60 seconds before the start, not at 61.
        assertEquals(emptyList<Hatirlatma>(), zamaniGelenler(listOf(h), simdi = b - 61))
        assertEquals(listOf(h), zamaniGelenler(listOf(h), simdi = b - 60))
        // Once the programme's end time is reached, the reminder is dropped from the list.
        assertTrue(hatirlatmalar(d, "p", simdi = b + 1000).isEmpty())
        assertFalse(hatirlatmaDegistir(d, "p", h))
        assertTrue(hatirlatmalar(d, "p").isEmpty())
    }
}
