/*
 * Holds the IPTV screen state for the active profile and loads its content and programme guide off
 * the main thread. yukle re-reads the per-profile lists from ayar, then launches a content job on
 * kapsam that fills icerik and numaralar, may open the last channel, and then calls epgYukle. Each
 * new job cancels the previous one, and a result is dropped if the profile changed while it was
 * loading. kanalProgramlari falls back to a per-stream short schedule that is cached for fifteen
 * minutes. Favourite, lock and recent-list edits are written through ayar and then read back, so
 * the state matches what is stored.
 */
package dorlelin.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IptvModel(
    private val kapsam: CoroutineScope,
    private val ayar: IptvAyarlar,
) {

    /**
     * Only the latest load and EPG jobs are kept, so a slow earlier response cannot overwrite
     * newer state.
     */
    private var yuklemeIsi: Job? = null
    private var epgIsi: Job? = null

    var sonKanalAcilsin: Boolean = false

    // --- Yükleme / içerik ---

    /** Etkin profilin içeriğini yükle (arayüzü ağda bekletmez). */
    fun yukle(zorla: Boolean = false) {
        val p = profil ?: return
        // Both jobs are cancelled because the EPG job reads the content that is about to be
        // replaced.
        yuklemeIsi?.cancel()
        epgIsi?.cancel()
        // These lists are read synchronously before the job starts, so they switch to the new
        // profile at once.
        favoriler = ayar.favoriler(p.id)
        sonlar = ayar.sonIzlenenler(p.id)
        kilitli = ayar.kilitliGruplar(p.id)
        gizli = ayar.gizliGruplar(p.id)
        yuklemeIsi = kapsam.launch {
            yukleniyor = true
            hata = null
            bilgi = null
            try {
                val ic = withContext(Dispatchers.IO) { icerikAl(p, zorla) }
                // Profil bu arada değiştiyse sonuç atılır.
                if (profil?.id != p.id) return@launch
                icerik = ic
                bilgi = ic.uyari
                // Numara eksikse listedeki sıraya göre atanır.
                val eksikNumara = ic.kanallar.any { it.numara > 0 }
                numaralar = ic.kanallar.mapIndexed { i, k ->
                    k.id to if (eksikNumara) k.numara else i + 1
                }.toMap()
                if (sonKanalAcilsin && sekme == IptvSekme.CANLI) {
                    sonKanaliAc()
                }
                epgYukle(zorla)
            } catch (e: Exception) {
                // Without a message, the exception class name is shown instead.
                hata = e.message ?: e::class.java.simpleName
            } finally {
                // Yalnızca hâlâ BU istek canlıysa bayrağı indir; iptal edilmişin
                // işi, SONRAKİ yüklemenin yükleniyor=true'sunu silmesin.
                if (yuklemeIsi === coroutineContext[Job]) yukleniyor = false
            }
        }
    }

    /**
     * Açılışta son izlenen kanal otomatik olsun (ekran boşsa ve ayar açıksa).
     */
    fun sonKanaliAc() {
        val p = profil ?: return
        val ic = icerik ?: return
        // Does nothing if the setting is off or something is already playing, so it never
        // interrupts playback.
        if (!acilistaSonKanal || simdiki != null) return
        val id = ayar.metin("${p.id}_sonkanal") ?: return
        val kanal = ic.kanallar.firstOrNull { it.id == id } ?: return
        // A remembered channel in a locked or hidden group is never opened automatically.
        if (!kanalErisilebilir(kanal)) return
        kanalOynat(kanal)
    }

    // --- Yayın akışı ---

    /** Etkin profilin EPG'sini getir; adres yoksa durumu açıklar. */
    fun epgYukle(zorla: Boolean = false) {
        val p = profil ?: return
        val ic = icerik ?: return
        // No job is started here; only M3U profiles get an explanatory status, and other profiles
        // get an empty one.
        if (ic.epgAdresleri.isEmpty()) {
            epgDurum = if (p.tur == ProfilTuru.M3U) {
                "Listede yayın akışı adresi yok (Profili düzenle > EPG adresi)"
            } else {
                ""
            }
            return
        }
        epgIsi?.cancel()
        epgIsi = kapsam.launch {
            epgDurum = "Yayın akışı yükleniyor…"
            try {
                val veri = withContext(Dispatchers.IO) { epgVeriAl(ic, p, zorla) }
                if (profil?.id != p.id) return@launch
                epg = veri
                epgDurum = if (veri.bos) "Yayın akışında bu kanallara ait program bulunamadı" else ""
            } catch (e: Exception) {
                epgDurum = e.message ?: "Yayın akışı alınamadı"
            }
        }
    }

    /** Tam akışta program yoksa Xtream kısa programını kanal başına dene. */
    suspend fun kanalProgramlari(k: Kanal): List<EpgProgram> {
        val geldi = epg.programlar(k)
        if (geldi.isNotEmpty()) return geldi
        val sid = k.streamId ?: return emptyList()
        val x = xtream ?: return emptyList()
        // Entries live for 15 * 60 * 1000 = 900000 ms, so a request after 10 minutes reuses the
        // list and one after 16 minutes fetches again.
        kisaEpgOnbellek[sid]?.let { (zaman, onbellekte) ->
            // Başarısız (boş) sonuçlar da aynı süre önbelleklenir.
            if (System.currentTimeMillis() - zaman < 15 * 60 * 1000L) return onbellekte
        }
        val liste = try {
            withContext(Dispatchers.IO) { x.kanalListesi(sid) }
        } catch (e: Exception) {
            // A failed fetch becomes an empty list and is cached as well, so it is not retried for
            // fifteen minutes.
            emptyList()
        }
        kisaEpgOnbellek[sid] = System.currentTimeMillis() to liste
        return liste
    }
    private val kisaEpgOnbellek = HashMap<Long, Pair<Long, List<EpgProgram>>>()


    /** Kanalı son izlenenlerden çıkarır ve listeyi yeniler. */
    fun sonIzlenenSil(id: String?) {
        val p = profil ?: return
        ayar.sonIzlenenSil(p.id, id)
        sonlar = ayar.sonIzlenenler(p.id)
    }

    // --- Favori / PIN / grup kilidi ---

    fun favoriDegistir(id: String) {
        val p = profil ?: return
        ayar.favoriDegistir(p.id, id)
        favoriler = ayar.favoriler(p.id)
    }

    /**
     * An open PIN (pinAcik) lifts every group lock at once, and the lookup key is built from both
     * the content type and the group name.
     */
    fun kilitliMi(tur: IcerikTuru, grup: String): Boolean =
        !pinAcik && grupAnahtari(tur, grup) in kilitli

    /**
     * Hidden groups stay blocked even while the PIN is open, because only the lock check depends
     * on pinAcik.
     */
    fun kanalErisilebilir(k: Kanal): Boolean =
        !kilitliMi(IcerikTuru.CANLI, k.grup) && grupAnahtari(IcerikTuru.CANLI, k.grup) !in gizli

    fun kilitDegistir(tur: IcerikTuru, grup: String) {
        // The toggle is written through ayar and the set is read back, so kilitli matches the
        // stored state.
        val p = profil ?: return
        ayar.grupKilidiDegistir(p.id, grupAnahtari(tur, grup))
        kilitli = ayar.kilitliGruplar(p.id)
    }

}
