/*
 * Nostr cryptography for the portal: secp256k1 keys, NIP-01 event ids, BIP-340 Schnorr signatures
 * and NIP-04 private-message encryption. The curve work is done by the secp256k1 library
 * (fr.acinq.secp256k1); this object only arranges bytes, hex and JSON text around it.
 */
package dorlelin.portal

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Anahtar, olay kimliği, imza ve sohbet şifrelemesi. */
object NostrKripto {

    private val rastgele = SecureRandom()
    private val ec get() = Secp256k1.get()

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun hexCoz(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** JSON dize değişmezi (tırnaklarıyla), NIP-01 kaçışlarıyla. */
    fun jsonMetin(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r")
            '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000C' -> append("\\f")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    fun etiketlerJson(etiketler: List<List<String>>): String =
        etiketler.joinToString(",", "[", "]") { e -> e.joinToString(",", "[", "]") { jsonMetin(it) } }

    /** NIP-01: [0,pubkey,created_at,kind,tags,content] dizisinin sha256'sı, onaltılık. */
    fun olayId(yazar: String, zaman: Long, tur: Int, etiketler: List<List<String>>, icerik: String): String =
        hex(sha256("[0,${jsonMetin(yazar)},$zaman,$tur,${etiketlerJson(etiketler)},${jsonMetin(icerik)}]".toByteArray()))

    /** BIP-340 Schnorr imzası (64 bayt). */
    fun imzala(id: ByteArray, gizli: ByteArray): ByteArray =
        ec.signSchnorr(id, gizli, ByteArray(32).also { rastgele.nextBytes(it) })

    /** Olayın kimliği içeriğine uyuyor ve imzası yazarının mı. */
    fun dogrula(o: Olay): Boolean = try {
        o.id == olayId(o.yazar, o.zaman, o.tur, o.etiketler, o.icerik) &&
            ec.verifySchnorr(hexCoz(o.imza), hexCoz(o.id), hexCoz(o.yazar))
    } catch (_: Exception) { false }

    fun yeniGizli(): ByteArray {
        while (true) {
            val b = ByteArray(32).also { rastgele.nextBytes(it) }
            if (ec.secKeyVerify(b)) return b
        }
    }

    /** x-only açık anahtar (32 bayt). */
    fun acikAnahtar(gizli: ByteArray): ByteArray = ec.pubkeyCreate(gizli).copyOfRange(1, 33)

    /** NIP-04 ortak anahtarı: karşı tarafın noktası × gizli anahtar, x koordinatı. */
    fun sohbetAnahtari(gizli: ByteArray, karsi: ByteArray): ByteArray =
        ec.pubKeyTweakMul(ec.pubkeyParse(byteArrayOf(2) + karsi), gizli).copyOfRange(1, 33)

    /** NIP-04: AES-256-CBC; "şifreli?iv=vektör" (ikisi de base64). */
    fun sifrele(metin: String, anahtar: ByteArray): String {
        val iv = ByteArray(16).also { rastgele.nextBytes(it) }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(anahtar, "AES"), IvParameterSpec(iv))
        val b64 = Base64.getEncoder()
        return b64.encodeToString(c.doFinal(metin.toByteArray())) + "?iv=" + b64.encodeToString(iv)
    }

    /** [sifrele]'nin tersi; çözülemezse null. */
    fun sifreCoz(icerik: String, anahtar: ByteArray): String? = try {
        val (veri, iv) = icerik.split("?iv=").let { it[0] to it[1] }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val b64 = Base64.getDecoder()
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(anahtar, "AES"), IvParameterSpec(b64.decode(iv)))
        String(c.doFinal(b64.decode(veri)))
    } catch (_: Exception) { null }
}
