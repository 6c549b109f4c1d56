/*
 * Stores client-side IPTV preferences in an AyarDeposu, mostly as JSON text under keys that start
 * with "iptv_". Per-profile data such as favourites, recently watched items, locked or hidden
 * groups, resume positions and watched items uses keys of the form "iptv_<profile>_<suffix>".
 * Every read parses the stored text again, and every change rewrites the whole value. When no
 * profile list exists, the profile list is built once from an old single-source key, which also
 * sets the active profile.
 */
package dorlelin.tv

import dorlelin.Json
import dorlelin.jList
import dorlelin.jMap
import dorlelin.lng

/**
 * İstemci taraflı IPTV ayarları. Tüm anahtarlar "iptv_" önekiyle [AyarDeposu]'nda,
 * listeler ve haritalar JSON metni olarak tutulur.
 */
class IptvAyarlar(private val d: AyarDeposu) {

    /**
     * A missing key or text that fails to parse gives null, so callers treat corrupt data as
     * empty.
     */
    private fun jsonOku(k: String): Any? = d.oku(k)?.let { try { Json.oku(it) } catch (_: Exception) { null } }
    private fun jsonYaz(k: String, v: Any?) = d.yaz(k, Json.yaz(v))

    // ---- profiller ----
    fun profiller(): List<IptvProfil> {
        // An empty result here can mean either that nothing is saved yet or that the saved value
        // was unreadable.
        val liste = jList(jsonOku("iptv_profiller")).map { IptvProfil.haritadan(jMap(it)) }
        if (liste.isNotEmpty()) return liste
        // eski tek-kaynak kurulumundan yeni modeli tohumla
        val eski = d.oku("iptv_kaynak")
        if (!eski.isNullOrBlank()) {
            // If the old address parses as an Xtream address, its three parts fill an XTREAM
            // profile; otherwise the raw text becomes an M3U profile.
            val xt = xtreamAdresiCoz(eski)
            val p = if (xt != null) IptvProfil(IptvProfil.yeniId(), "Listem", ProfilTuru.XTREAM, xt.first, xt.second, xt.third)
                    else IptvProfil(IptvProfil.yeniId(), "Listem", ProfilTuru.M3U, eski)
            // Saving the seeded profile means the next call returns it from the list and skips
            // this migration.
            profilleriKaydet(listOf(p)); aktifProfil = p.id; return listOf(p)
        }
        return emptyList()
    }
    fun profilleriKaydet(l: List<IptvProfil>) = jsonYaz("iptv_profiller", l.map { it.haritaya() })
    var aktifProfil: String?
        get() = d.oku("iptv_aktif")
        set(v) = d.yaz("iptv_aktif", v)

    // ---- favoriler / son izlenenler (profil başına) ----
    private fun kume(k: String): MutableSet<String> =
        jList(jsonOku(k)).mapNotNull { it as? String }.toCollection(LinkedHashSet())
    fun favoriler(p: String): Set<String> = kume("iptv_${p}_fav")
    fun favoriDegistir(p: String, id: String): Boolean {
        val s = kume("iptv_${p}_fav")
        // Works as a toggle. For example, if the id is already present, it is removed and false is
        // returned; if absent, it is added and true is returned.
        val eklendi = if (s.remove(id)) false else { s.add(id); true }
        jsonYaz("iptv_${p}_fav", s.toList()); return eklendi
    }
    fun sonIzlenenler(p: String): List<String> = kume("iptv_${p}_son").toList()
    fun sonIzlenenEkle(p: String, id: String) {
        // The item moves to the front without duplicates, and the list is capped at 40, so the
        // oldest entry falls off first.
        val s = sonIzlenenler(p).toMutableList().apply { remove(id); add(0, id) }.take(40)
        jsonYaz("iptv_${p}_son", s)
    }
    fun sonIzlenenSil(p: String, id: String?) {
        jsonYaz("iptv_${p}_son", if (id == null) emptyList() else sonIzlenenler(p).filter { it != id })
    }

    // ---- video devam konumu silme ----
    fun devamSil(p: String, id: String) {
        val h = jMap(jsonOku("iptv_${p}_devam")).toMutableMap()
        // The store is written only when an entry was actually removed.
        if (h.remove(id) != null) jsonYaz("iptv_${p}_devam", h)
    }

    // ---- gruplar: gizli / kilitli (PIN) ----
    fun kilitliGruplar(p: String): Set<String> = kume("iptv_${p}_kilit")
    fun grupKilidiDegistir(p: String, grup: String) {
        val s = kume("iptv_${p}_kilit"); if (!s.remove(grup)) s.add(grup)
        jsonYaz("iptv_${p}_kilit", s.toList())
    }
    fun gizliGruplar(p: String): Set<String> = kume("iptv_${p}_gizli")
    fun grupGizle(p: String, grup: String, gizle: Boolean) {
        val s = kume("iptv_${p}_gizli"); if (gizle) s.add(grup) else s.remove(grup)
        jsonYaz("iptv_${p}_gizli", s.toList())
    }

    // ---- video devam konumu ----
    fun devam(p: String, id: String): DevamBilgisi? {
        val m = jMap(jMap(jsonOku("iptv_${p}_devam"))[id])
        val k = m.lng("k") ?: return null
        return DevamBilgisi(k, m.lng("s") ?: 0L)
    }
    fun devamKaydet(p: String, id: String, konumMs: Long, sureMs: Long) {
        val h = jMap(jsonOku("iptv_${p}_devam")).toMutableMap()
        h.remove(id)
        // sonuna yaklaşılmışsa bitmiş say, çok kısa izlemeyi kaydetme
        val bitti = sureMs > 0 && (konumMs > sureMs * 0.95 || sureMs - konumMs < 120_000)
        // Because the old entry was removed above, a finished video or one watched for 30 seconds
        // or less ends up with no resume entry.
        if (!bitti && konumMs > 30_000) h[id] = mapOf("k" to konumMs, "s" to sureMs, "t" to System.currentTimeMillis())
        // en yeni 300 kayıt tutulur
        val son = if (h.size > 300) h.entries.sortedByDescending { jMap(it.value).lng("t") ?: 0L }.take(300)
            .associate { it.key to it.value } else h
        jsonYaz("iptv_${p}_devam", son)
    }
    fun devamlar(p: String): Map<String, DevamBilgisi> = jMap(jsonOku("iptv_${p}_devam")).mapNotNull {
        val m = jMap(it.value); val k = m.lng("k") ?: return@mapNotNull null
        it.key to DevamBilgisi(k, m.lng("s") ?: 0L)
    }.toMap()

    // ---- izlenenler ----
    fun izlenenler(p: String): Set<String> = kume("iptv_${p}_izlendi")
    fun izlendiMi(p: String, id: String): Boolean = kume("iptv_${p}_izlendi").contains(id)
    fun izlendiIsaretle(p: String, id: String) {
        val s = kume("iptv_${p}_izlendi")
        // The store is written only for a new id, and the list is trimmed to the last 3000 in
        // stored order.
        if (s.add(id)) jsonYaz("iptv_${p}_izlendi", s.toList().takeLast(3000))
    }

    // ---- genel ayar + PIN (PIN yalnız SHA-256 karması olarak saklanır) ----
    var pinKarma: String?   // kod bu ALANI kullanır (PIN'i asla düz metin saklamaz)
        get() = d.oku("iptv_pin"); set(v) = d.yaz("iptv_pin", v)
    /**
     * When no PIN hash is set, every PIN is accepted.
     */
    fun pinDogru(pin: String): Boolean = pinKarma == null || pinKarma == sha256("iptv:$pin")
    /**
     * A null or blank PIN clears the hash and so removes protection.
     */
    fun pinAyarla(pin: String?) { pinKarma = if (pin.isNullOrBlank()) null else sha256("iptv:$pin") }

    fun sayi(k: String, varsayilan: Int): Int = d.oku("iptv_$k")?.toIntOrNull() ?: varsayilan
    fun sayiYaz(k: String, v: Int) = d.yaz("iptv_$k", v.toString())
    fun metin(k: String): String? = d.oku("iptv_$k")
    fun metinYaz(k: String, v: String?) = d.yaz("iptv_$k", v)

    /**
     * Writes null for each listed suffix of this profile. It does not remove the profile from the
     * profile list.
     */
    fun profilVerisiniSil(p: String) {
        // profile ait tüm anahtarları temizle
        listOf("fav", "son", "kilit", "gizli", "devam", "izlendi", "sonkanal")
            .forEach { d.yaz("iptv_${p}_$it", null) }
    }
}
