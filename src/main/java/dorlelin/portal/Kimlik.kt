/*
 * Keeps the firm's Nostr private key. It loads the key from settings, or generates and saves one,
 * and caches it in memory. The public key and the per-peer chat keys are derived from it.
 */
package dorlelin.portal

import dorlelin.Depolar
import java.util.concurrent.ConcurrentHashMap

/** Firmanın Nostr kimliği. */
object Kimlik {

    private const val ANAHTAR = "portal_gizli"

    @Volatile private var onbellek: ByteArray? = null

    /** Firmanın özel anahtarı; ilk çağrıda üretilip depoya yazılır. */
    fun gizli(): ByteArray {
        // Later calls return the cached key without reading the store.
        onbellek?.let { return it }
        val vt = Depolar.vt
        // A stored value that is not exactly 64 lowercase hex characters is ignored, so a fresh
        // key is generated and overwrites it.
        val kayitli = vt.ayar(ANAHTAR)
            ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
            ?.let { NostrKripto.hexCoz(it) }
        if (kayitli != null) {
            onbellek = kayitli
            return kayitli
        }
        val yeni = NostrKripto.yeniGizli()
        vt.ayarYaz(ANAHTAR, NostrKripto.hex(yeni))
        onbellek = yeni
        return yeni
    }

    /** Açık anahtar; ilk okumada hesaplanıp saklanır. */
    val acik: String by lazy { NostrKripto.hex(NostrKripto.acikAnahtar(gizli())) }

    /** Karşı taraf başına bir kez türetilen sohbet anahtarı. */
    private val sohbetAnahtarlari = ConcurrentHashMap<String, ByteArray>()

    /**
     * Keyed by the peer's hex public key, so each peer's key is derived once and then reused.
     */
    fun sohbetAnahtari(karsi: String): ByteArray =
        sohbetAnahtarlari.getOrPut(karsi) { NostrKripto.sohbetAnahtari(gizli(), NostrKripto.hexCoz(karsi)) }
}
