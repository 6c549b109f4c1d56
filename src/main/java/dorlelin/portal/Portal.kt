/*
 * Holds the shop's portal membership state in Compose-observable properties and keeps it current
 * from a background thread. `baslat` restores the saved status and the cached member and hidden
 * lists, then starts a daemon loop. The loop polls `PortalApi` and refreshes members when
 * approved, and starts or stops `Relay` to match the status. `gorunur`, `gizlenmis`, `uye` and
 * `ad` read the in-memory maps synchronously for the UI. `uyeleriTazele` and `durumuYenile` can
 * also be called directly and write the same state.
 */
package dorlelin.portal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar

// Service addresses and the topic tags attached to published events.
/** Portal API adresi. */
const val PORTAL_API = "https://portal.example"

/** Nostr röle adresi. */
const val RELAY_ADRESI = "wss://relay.example"

const val ETIKET_DORLELIN = "dorlelin"
const val ETIKET_GENEL = "dorlelin-genel"

/**
 * Portal merkezi durumu. Arka planda üyeliği yoklar, onaylıysa üye listesini tazeler
 * ve Relay'i başlatır; değilse Relay'i durdurur.
 */
object Portal {
    /** Bu cihazın portal üyelik durumu. */
    var durum by mutableStateOf(UyelikDurumu.BILINMIYOR)
    /** Bu kullanıcı dükkânının yöneticisi mi. */
    var yonetici by mutableStateOf(false)
    /** Üyeler (pubkey → kayıt). */
    var uyeler by mutableStateOf<Map<String, Uye>>(emptyMap())
        /**
         * Only replaced as a whole map, by `uyeleriTazele` or the cache read, so observers see
         * each change as one new value.
         */
        private set
    /** Portalca gizlenenler (ref). */
    var gizli by mutableStateOf<Set<String>>(emptySet())
        private set
    /** Son engelleme sebebi. */
    var engelSebebi by mutableStateOf("")

    /** Bir pubkey'in üyeliği açık mı? Senkron erişim (arayüz süzgeci). Üye listesi henüz
     *  boşsa açık kabul edilir. */
    fun gorunur(pk: String): Boolean =
        pk == Kimlik.acik || uyeler.isEmpty() || uyeler.containsKey(pk)

    /** Bir kayıt/fiş refi portalca gizlenmiş mi. Senkron erişim. */
    fun gizlenmis(ref: String): Boolean =
        gizli.contains(ref)

    /** Bir pubkey için üye kaydı. Bilinmeyen → null. */
    fun uye(pk: String): Uye? = uyeler[pk]

    /** Bir pubkey için görünen ad; bilinmiyorsa kısa ön ek. */
    fun ad(pk: String): String {
        // If the member is unknown or has a blank name, the result is "Siz" for this device's key,
        // otherwise a six-character prefix, e.g. "abcdef123" gives "Dükkân abcdef".
        val u = uyeler[pk]
        if (u != null && u.ad.isNotBlank()) return u.ad
        return if (pk == Kimlik.acik) "Siz" else "Dükkân ${pk.take(6)}"
    }

    @Volatile
    private var basladi = false

    /** Başlangıç: önbellek + arka plan döngüsü. İdempotent. */
    fun baslat() {
        if (basladi) return
        // Set before any work, so a later call returns at once and no second loop thread is
        // started.
        basladi = true
        // Kayıtlı durum bilinmiyorsa YOK ile başla.
        durum = UyelikDurumu.bul(Depolar.vt.ayar("portal_durum")).let {
            // A stored YOK, or a missing value mapped to YOK, makes the loop skip all polling
            // until something else, such as `durumuYenile`, changes `durum`.
            if (it == UyelikDurumu.BILINMIYOR) UyelikDurumu.YOK else it
        }
        uyeOnbellegiOku()
        Thread({
            try { Thread.sleep(4000L) }
            catch (_: InterruptedException) { return@Thread }
            // Starting at 0 makes the first ONAYLI pass poll immediately.
            var songuTazele = 0L
            while (true) {
                try {
                    if (Depolar.hesap.kurulumYapildi() && durum != UyelikDurumu.YOK) {
                        // Durum: ONAYLI'da 30 dk'da bir yokla; diğer durumlarda her döngüde.
                        if (durum != UyelikDurumu.ONAYLI ||
                            System.currentTimeMillis() - songuTazele > 30 * 60_000L) {
                            durum = PortalApi.durum()
                            songuTazele = System.currentTimeMillis()
                        }
                        if (durum == UyelikDurumu.ONAYLI) {
                            // Members are fetched when the list is empty or older than 10 minutes.
                            if (uyeler.isEmpty() || System.currentTimeMillis() - uyeZamani > 10 * 60_000L)
                                uyeleriTazele()
                            Relay.baslat()
                        } else {
                            Relay.durdur()
                        }
                    }
                } catch (_: Exception) {}
                // The loop wakes every 60 s while BEKLIYOR and every 5 min otherwise, so the
                // 30-minute ONAYLI poll runs on the first wake after that time.
                try { Thread.sleep(if (durum == UyelikDurumu.BEKLIYOR) 60_000L else 5 * 60_000L) }
                catch (_: InterruptedException) { return@Thread }
            }
        }, "portal").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }

    @Volatile
    private var uyeZamani = 0L

    fun uyeleriTazele() {
        // Errors from the API call propagate to the caller, and the state is then left unchanged.
        val (liste, gizlenen) = PortalApi.uyeler()
        uyeler = liste.associateBy { it.pubkey }
        gizli = gizlenen
        uyeZamani = System.currentTimeMillis()
        // Memory is updated before the cache writes, so a failed write still leaves the fresh
        // lists in use.
        PortalDepo.tazele()
        // Önbellek: internetsiz açılışta önceki görünüm kullanılsın.
        try { Depolar.vt.ayarYaz("portal_gizlenenler", MiniJson.yaz(gizlenen.toList())) }
        catch (_: Exception) {}
        try { Depolar.vt.ayarYaz("portal_uyeler", MiniJson.yaz(liste.map { mapOf(
            "pubkey" to it.pubkey, "ad" to it.ad, "yetkili" to it.yetkili,
            "tel" to it.tel, "il" to it.il, "ilce" to it.ilce) })) }
        catch (_: Exception) {}
    }

    /** Önbellekten üye listesini belleğe al (internetsiz açılış). */
    private fun uyeOnbellegiOku() {
        try {
            // Hidden refs load even when no member cache exists, and non-string entries are
            // dropped.
            Depolar.vt.ayar("portal_gizlenenler")?.let { gizli = liste(MiniJson.coz(it)).mapNotNull { v -> v as? String }.toSet() }
            val s = Depolar.vt.ayar("portal_uyeler") ?: return
            uyeler = liste(MiniJson.coz(s)).mapNotNull { r -> harita(r).let { m ->
                val pk = metinMi(m["pubkey"]) ?: return@let null
                Uye(pk, metinMi(m["ad"]) ?: "", metinMi(m["yetkili"]) ?: "",
                    metinMi(m["tel"]) ?: "", metinMi(m["il"]) ?: "", metinMi(m["ilce"]) ?: "") } }
                .associateBy { it.pubkey }
        } catch (_: Exception) {}
    }

    /** Durumu elle yokla. Sonucu döner. */
    fun durumuYenile(): UyelikDurumu {
        // This method does not stop `Relay` on other statuses; the background loop does that on
        // its next pass.
        durum = PortalApi.durum()
        if (durum == UyelikDurumu.ONAYLI) {
            try { uyeleriTazele() } catch (_: Exception) {}
            Relay.baslat()
        }
        return durum
    }

    /** Başvuru formunu gönderir (ilk başvuru ya da bekleyen başvurunun düzeltmesi), dönen durumu alır. */
    suspend fun kaydet(ad: String, yetkili: String, tel: String, il: String, ilce: String, resmiOlabilir: Boolean) =
        basvuruVeFormuKapat(mutableStateOf(ad), mutableStateOf(yetkili), mutableStateOf(tel),
            mutableStateOf(il), mutableStateOf(ilce), mutableStateOf(resmiOlabilir))

    /** Yeni rastgele kimlik numarası üret. */
    fun yeniKimlikNo(): String = java.util.UUID.randomUUID().toString()
}
