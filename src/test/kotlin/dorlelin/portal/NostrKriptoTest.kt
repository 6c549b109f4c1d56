/*
 * Checks the signing and messaging helpers with fresh random keys. The first test builds a signed
 * event and expects verification to fail once its content, signature or author changes. The second
 * derives a chat key from each side and round-trips an encrypted message.
 */
package dorlelin.portal

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NostrKriptoTest {
    /**
     * The id is computed from author, time, kind, tags and content, and the signature is made over
     * the id's bytes, so changing any of these breaks verification.
     */
    private fun imzali(gizli: ByteArray, icerik: String): Olay {
        val yazar = NostrKripto.hex(NostrKripto.acikAnahtar(gizli))
        val et = listOf(listOf("t", ETIKET_GENEL))
        val id = NostrKripto.olayId(yazar, 1_700_000_000, 1, et, icerik)
        return Olay(id, yazar, 1_700_000_000, 1, et, icerik, NostrKripto.hex(NostrKripto.imzala(NostrKripto.hexCoz(id), gizli)))
    }

    @Test
    fun imzaliOlayDogrulanirBozulaniDogrulanmaz() {
        val o = imzali(NostrKripto.yeniGizli(), "Merhaba \"dükkân\"\n\tçay?")
        assertTrue(NostrKripto.dogrula(o))
        assertFalse(NostrKripto.dogrula(o.copy(icerik = "Merhaba")))
        // Replaces the first hex byte with a different value, whatever it was.
        assertFalse(NostrKripto.dogrula(o.copy(imza = o.imza.replaceRange(0, 2, if (o.imza.startsWith("00")) "01" else "00"))))
        assertFalse(NostrKripto.dogrula(o.copy(yazar = NostrKripto.hex(NostrKripto.acikAnahtar(NostrKripto.yeniGizli())))))
    }

    @Test
    fun ozelMesajIkiAnahtarArasindaSifrelenipCozulur() {
        val a = NostrKripto.yeniGizli(); val b = NostrKripto.yeniGizli()
        val ab = NostrKripto.sohbetAnahtari(a, NostrKripto.acikAnahtar(b))
        val ba = NostrKripto.sohbetAnahtari(b, NostrKripto.acikAnahtar(a))
        // Each side's secret combined with the other side's public key gives the same chat key.
        assertEquals(NostrKripto.hex(ab), NostrKripto.hex(ba))
        val m = """{"v":1,"m":"Ekran var mı? ğüşiöç"}"""
        val sifreli = NostrKripto.sifrele(m, ab)
        assertTrue(sifreli.contains("?iv="))
        assertFalse(sifreli.contains("Ekran"))
        assertEquals(m, NostrKripto.sifreCoz(sifreli, ba))
        val yabanci = NostrKripto.sohbetAnahtari(NostrKripto.yeniGizli(), NostrKripto.acikAnahtar(b))
        // A key derived from an unrelated secret does not give back the message.
        assertNotEquals(m, NostrKripto.sifreCoz(sifreli, yabanci))
    }
}
