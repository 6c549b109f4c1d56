/*
 * The home page's notes: kept in the database setting "pano_notlar" as a JSON list of
 * {"ad","metin"} objects. The older program's notes (its "notlar" setting, a JSON list of texts
 * or of such objects, or one plain text) are taken over once, marked by "aktarim_notlar".
 */
package dorlelin.ekran

import dorlelin.Depolar
import dorlelin.Json
import dorlelin.hesap.EskiVeri
import dorlelin.jList
import dorlelin.jMap
import dorlelin.simdiIso
import dorlelin.str

fun notlariOku(): List<PanoNot> = try {
    jList(Json.oku(Depolar.vt.ayar("pano_notlar") ?: "[]")).map { val m = jMap(it); PanoNot(str(m, "ad"), str(m, "metin")) }
} catch (e: Exception) { emptyList() }

/** Boş notlar atılır. */
fun notlariYaz(notlar: List<PanoNot>) {
    val l = notlar.filter { it.ad.isNotBlank() || it.metin.isNotBlank() }
    Depolar.vt.ayarYaz("pano_notlar", Json.yaz(l.map { mapOf("ad" to it.ad, "metin" to it.metin) }))
}

@JvmName("notlariYazMetin")
fun notlariYaz(notlar: List<String>) = notlariYaz(notlar.map { PanoNot("", it) })

/** Eski programın notlarını bir kez aktarır. */
fun notlariEskidenAktar(eski: EskiVeri): String? {
    val vt = Depolar.vt
    if (vt.ayar("aktarim_notlar") != null) return null
    val ham = eski.oku { c ->
        try {
            c.prepareStatement("SELECT deger FROM ayar WHERE anahtar = ?").use { p ->
                p.setString(1, "notlar"); p.executeQuery().use { if (it.next()) it.getString(1) else null }
            }
        } catch (e: Exception) { null }
    }
    val gelen = ham?.takeIf { it.isNotBlank() }?.let { h ->
        try {
            jList(Json.oku(h)).map { if (it is String) PanoNot("", it) else jMap(it).let { m -> PanoNot(str(m, "ad"), str(m, "metin")) } }
        } catch (e: Exception) { listOf(PanoNot("", h)) }
    }.orEmpty().filter { it.ad.isNotBlank() || it.metin.isNotBlank() }
    if (gelen.isNotEmpty()) notlariYaz(notlariOku() + gelen)
    vt.ayarYaz("aktarim_notlar", simdiIso())
    return if (gelen.isNotEmpty()) "${gelen.size} not" else null
}
