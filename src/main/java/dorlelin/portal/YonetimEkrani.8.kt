/*
 * Admin-screen helpers that turn button clicks and tab choices into writes on Compose MutableState
 * holders owned by the caller. The tab chips read the pending and open-complaint counts and the
 * hidden and application lists to put a number on each chip, and write the chosen tab back into
 * sekme. Each application action passes the application's no and a lambda calling PortalApi.karar
 * with a decision word to islem. Refresh hands the same holders to yukle. Nothing here keeps its
 * own state.
 */
package dorlelin.portal

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import dorlelin.ekran.Kisim
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.CoroutineScope

// Pieces of the admin screen: the button rows of the dialogs, the tab chips and the small
// actions they call.
// Local functions of YonetimPenceresi used here:
// private fun islem(kapsam: CoroutineScope, mesgul: MutableState<Boolean>, hata: MutableState<String?>, dukkanlar: MutableState<List<PortalApi.Basvuru>?>, sikayetler: MutableState<List<PortalApi.Sikayet>>, gizliler: MutableState<List<PortalApi.Gizli>>, ist: MutableState<Boolean>, no: Int, onay: () -> Unit)
// private fun yukle(kapsam: CoroutineScope, dukkanlar: MutableState<List<PortalApi.Basvuru>?>, hata: MutableState<String?>, sikayetler: MutableState<List<PortalApi.Sikayet>>, gizliler: MutableState<List<PortalApi.Gizli>>, ist: MutableState<Boolean>)

/** Şikâyet penceresini kapatan "Tamam" düğmesi. */
@Composable
private fun RowScope.sikayetKapatDugmesi(kapat: () -> Unit) {
    // Clicking only invokes kapat; whether the dialog disappears depends on what the caller does
    // in it.
    AltinDugme("Tamam") { kapat() }
}

/** Yönetim penceresinin alt çubuğu: solda yenile, sağda kapat. */
@Composable
private fun RowScope.yenileVeKapat(
    kapsam: kotlinx.coroutines.CoroutineScope,
    kapat: () -> Unit,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    hata: MutableState<String?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<Boolean>,
) {
    // Refresh forwards the scope and the list, error and ist holders unchanged; mesgul is not
    // among them, so this button never touches the busy flag.
    CamDugme("Yenile", Simge.sifirla) {
        yukle(kapsam, dukkanlar, hata, sikayetler, gizliler, ist)
    }
    // A weighted Spacer takes all leftover width, pushing Yenile to the start and Kapat to the
    // end; weight needs RowScope, which is why these helpers are RowScope extensions.
    Spacer(Modifier.weight(1f))
    CamDugme("Kapat") { kapat() }
}

/** Bir harita girdisini "anahtar (değer)" biçiminde yazar. */
private fun ozetSatiri(sat: Map.Entry<*, *>): String = "${sat.key} (${sat.value})"

/**
 * FlowRowScope belongs to the experimental layout API, so the opt-in is required to use it as a
 * receiver.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.sekmeDugmeleri(
    bekleyen: Int,
    acikSikayet: Int,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sekme: MutableState<Sekme>,
) {
    // One chip per Sekme entry in declaration order; the when is an exhaustive expression, so a
    // new entry will not compile until it gets a count.
    for (s in Sekme.entries) {
        // For UYE a null dukkanlar (nothing loaded) gives 0, and a loaded list of five with two
        // entries whose durum is "onayli" gives 2.
        val sayi = when (s) {
            Sekme.BASVURU -> bekleyen
            Sekme.SIKAYET -> acikSikayet
            // GIZLI shows the full list size with no filtering.
            Sekme.GIZLI -> gizliler.value.size
            // üye sekmesi onaylı dükkânları sayar
            Sekme.UYE -> dukkanlar.value?.count { it.durum == "onayli" } ?: 0
        }
        // The second argument is true only for the current tab's chip. A SIKAYET chip with 0 open
        // complaints keeps Kisim.PAZAR.renk, and clicking any chip just assigns its entry to
        // sekme.
        Cip(
            s.ad, sekme.value == s,
            // açık şikâyet varsa şikâyet sekmesi turuncu görünür
            if (s == Sekme.SIKAYET && sayi > 0) Renk.turuncu else Kisim.PAZAR.renk,
            sayi, { sekme.value = s },
        )
    }
}

/** Arama kutusundaki metni günceller. */
private fun aramaDegisti(arama: MutableState<String>, it: String) {
    // Stored as given, with no trimming, so filters see exactly the typed text.
    arama.value = it
}

/** Başvuruyu onaylar. */
private fun basvuruOnayla(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<Boolean>,
) {
    // The karar call runs only if and when islem invokes the lambda; b.no identifies the
    // application to islem as well.
    islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, b.no) {
        PortalApi.karar(b.no, "onayla")
    }
}

/** Başvuruyu reddeder. */
private fun basvuruReddet(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<Boolean>,
) {
    islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, b.no) {
        // Same path as approval, differing only in the decision word.
        PortalApi.karar(b.no, "reddet")
    }
}

/** Engelleme penceresini bu başvuru için açar. */
private fun basvuruEngelle(b: PortalApi.Basvuru, engelle: MutableState<PortalApi.Basvuru?>) {
    // Only stores the application; no request is made until the engelleme dialog acts on it.
    engelle.value = b
}

/** Başvuruyu onaylar (ikinci düğme). */
private fun basvuruOnaylaIkinci(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<Boolean>,
) {
    // Identical call to basvuruOnayla, sending "onayla" for the same b.no.
    islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, b.no) {
        PortalApi.karar(b.no, "onayla")
    }
}

/** Başvuruyu onaylar (üçüncü düğme). */
private fun basvuruOnaylaUcuncu(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<Boolean>,
) {
    // Identical call to basvuruOnayla as well.
    islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, b.no) {
        PortalApi.karar(b.no, "onayla")
    }
}
