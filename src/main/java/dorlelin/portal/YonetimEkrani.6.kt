/*
 * Builds the state of an admin screen and loads it from PortalAdminApi in coroutines that run the
 * network calls on the IO dispatcher and write the results back on the main thread. Each piece of
 * state sits in a remembered Compose state holder and is reached through small getter and setter
 * functions. yukle fills the lists and statistics. islem wraps a single action: it marks the
 * action busy, runs it off the main thread, then calls yukle so the lists show the change. All
 * work runs in one scope tied to the composition.
 */
package dorlelin.portal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dorlelin.portal.PortalApi.Basvuru
import dorlelin.portal.PortalApi.Gizli
import dorlelin.portal.PortalApi.Istatistik
import dorlelin.portal.PortalApi.Sikayet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun YonetimPenceresi(cevir: (String) -> String, geriTiklandi: () -> Unit) {
    // The scope uses Main plus its own Job, so state writes after each withContext happen on the
    // main thread, and remember keeps the same scope across recompositions.
    val kapsam = remember { CoroutineScope(Dispatchers.Main + Job()) }
    // Cancelling on dispose stops any pending load or action once the screen leaves the
    // composition, so no state is written afterwards.
    DisposableEffect(Unit) { onDispose { kapsam.cancel() } }

    // Null means no list has been loaded yet, which is kept apart from an empty result.
    var dukkanlar by remember { mutableStateOf<List<Basvuru>?>(null) }
    var sikayetler by remember { mutableStateOf<List<Sikayet>?>(null) }
    var gizliler by remember { mutableStateOf<List<Gizli>>(emptyList()) }
    var ist by remember { mutableStateOf<Istatistik?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf<String?>(null) }
    var arama by remember { mutableStateOf("") }
    var kapalilar by remember { mutableStateOf(false) }
    var engelle by remember { mutableStateOf<Basvuru?>(null) }
    var gizle by remember { mutableStateOf<Sikayet?>(null) }
    fun dukkanlariAl(): List<Basvuru>? {
        return dukkanlar
    }

    fun dukkanlariAyarla(list: List<Basvuru>?) {
        dukkanlar = list
    }

    fun sikayetleriAyarla(list: List<Sikayet>?) {
        sikayetler = list
    }

    fun gizlileriAl(): List<Gizli> {
        return gizliler
    }

    fun gizlileriAyarla(list: List<Gizli>) {
        gizliler = list
    }

    fun istatistikAl(): Istatistik? {
        return ist
    }

    fun istatistikAyarla(istatistik: Istatistik?) {
        ist = istatistik
    }

    fun hataAl(): String? {
        return hata
    }

    fun hataAyarla(s: String?) {
        hata = s
    }

    fun mesgulAl(): String? {
        return mesgul
    }

    fun mesgulAyarla(s: String?) {
        mesgul = s
    }

    fun aramaAl(): String {
        return arama
    }

    fun aramaAyarla(s: String) {
        arama = s
    }

    fun kapalilarAl(): Boolean {
        return kapalilar
    }

    fun kapalilarAyarla(z: Boolean) {
        kapalilar = z
    }

    fun engelleAl(): Basvuru? {
        return engelle
    }

    fun engelleAyarla(basvuru: Basvuru?) {
        engelle = basvuru
    }

    fun gizleAl(): Sikayet? {
        return gizle
    }

    fun gizleAyarla(sikayet: Sikayet?) {
        gizle = sikayet
    }

    // The four fetches run one after another, each in its own try, so a failing call does not stop
    // the later ones. A successful shop fetch clears hata, but a failing complaint fetch after it
    // sets hata again.
    fun yukle() {
        kapsam.launch {
            try {
                val liste = withContext(Dispatchers.IO) { dorlelin.portal.admin.PortalAdminApi.basvurulariGetir() }
                dukkanlariAyarla(liste)
                hataAyarla(null)
            } catch (e: Exception) {
                hataAyarla(e.message)
            }
            try {
                val (s, g) = withContext(Dispatchers.IO) { dorlelin.portal.admin.PortalAdminApi.sikayetleriGetir() }
                sikayetleriAyarla(s)
                gizlileriAyarla(g)
            } catch (e: Exception) {
                hataAyarla(e.message)
            }
            // İstatistik ve ek veri hataları gösterilmez, yok sayılır.
            try {
                val istatistik = withContext(Dispatchers.IO) { dorlelin.portal.admin.PortalAdminApi.istatistik() }
                istatistikAyarla(istatistik)
            } catch (e: Exception) { }
            try {
                withContext(Dispatchers.IO) { dorlelin.portal.admin.PortalAdminApi.ekVeriYukle() }
            } catch (e: Exception) { }
        }
    }

    // anahtar stays in mesgul while the action runs, and the finally clears it whether blok
    // succeeds or throws. A failure skips the reload.
    fun islem(anahtar: String, blok: () -> Unit) {
        mesgulAyarla(anahtar)
        hataAyarla(null)
        kapsam.launch {
            try {
                withContext(Dispatchers.IO) { blok() }
                yukle()
            } catch (e: Exception) {
                hataAyarla(e.message)
            } finally {
                mesgulAyarla(null)
            }
        }
    }

    // Returns null when the list is not loaded or no entry has that no, and with duplicates the
    // first match wins.
    fun noIleBul(no: String): Basvuru? {
        return dukkanlariAl()?.firstOrNull { it.no == no }
    }
}
