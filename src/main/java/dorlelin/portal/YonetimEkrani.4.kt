/*
 * Runs an admin window for the marketplace. One composable keeps all screen state in remembered
 * MutableState holders and passes it to the content builders and to two dialogs that ask for a
 * reason. Every load goes through one function, which launches a coroutine in the window's scope,
 * fetches the admin data with the stored session key, and fills the lists and statistics or an
 * error text. Blocking and hiding run their network call on the IO dispatcher and then call that
 * same loader, so each change is followed by a full refresh.
 */
package dorlelin.portal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import dorlelin.ekran.Kisim
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Yönetim bilgilerini (başvurular, şikâyetler, gizliler, istatistik) yeniden yükler. */
private fun yukle(
    kapsam: CoroutineScope,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    hata: MutableState<String?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) {
    // Setting dukkanlar to null marks the applications list as loading, while the complaint and
    // hidden lists keep their old values until the new response replaces them.
    kapsam.launch {
        dukkanlar.value = null
        hata.value = null
        try {
            // A missing session key is thrown as IllegalStateException, so it lands in the same
            // branch as a disabled panel and shows that message.
            val k = SessionStore.anahtar() ?: throw IllegalStateException()
            val s = PortalApi.yonetimBilgisi(k)
            dukkanlar.value = s.dukkanlar
            sikayetler.value = s.sikayetler
            gizliler.value = s.gizliler
            ist.value = s.istatistik
        } catch (e: CancellationException) {
            throw e
        } catch (e: PortalApi.YetkiYok) {
            hata.value = "Yetnys yönetici kimliğiniz siteyle eşleşmiyor. Depolama ve medya > Yetnys yapılandırması içinden anahtarınızı geçersiz kılın."
        } catch (e: IllegalStateException) {
            hata.value = "Yetnys sunucu paneli kapalı. Depolama ve medya > Yetnys yapılandırmasında paneli açın."
        } catch (e: Exception) {
            // Any other failure, such as a network error, ends up with this general message.
            hata.value = "Yönetim bilgileri alınamadı. Bağlantı, Yetnys sunucusu ve uygulama sürümü sırayla denetlenmeli."
        }
    }
}

/**
 * Reading value inside the composable subscribes it to engelle, so setting or clearing that state
 * shows or removes the block dialog.
 */
private fun engelleDeger(engelle: MutableState<PortalApi.Basvuru?>): PortalApi.Basvuru? =
    engelle.value

private fun engelleAyarla(
    engelle: MutableState<PortalApi.Basvuru?>,
    basvuru: PortalApi.Basvuru?,
) {
    engelle.value = basvuru
}

private fun gizleDeger(gizle: MutableState<PortalApi.Sikayet?>): PortalApi.Sikayet? =
    gizle.value

private fun gizleAyarla(
    gizle: MutableState<PortalApi.Sikayet?>,
    sikayet: PortalApi.Sikayet?,
) {
    gizle.value = sikayet
}

/**
 * Yönetim paneli: başvuruları onaylar/engeller, şikâyet edilen ilan ve mesajları gizler.
 */
@Composable
fun YonetimPenceresi(kapat: () -> Unit) {
    val sekme = remember { mutableStateOf(Sekme.BASVURU) }
    val dukkanlar = remember { mutableStateOf<List<PortalApi.Basvuru>?>(null) }
    val sikayetler = remember { mutableStateOf<List<PortalApi.Sikayet>?>(null) }
    val gizliler = remember { mutableStateOf<List<PortalApi.Gizli>>(emptyList()) }
    val ist = remember { mutableStateOf<PortalApi.Istatistik?>(null) }
    val hata = remember { mutableStateOf<String?>(null) }
    val mesgul = remember { mutableStateOf<Long?>(null) }
    val arama = remember { mutableStateOf("") }
    val kapalilar = remember { mutableStateOf(false) }
    val engelle = remember { mutableStateOf<PortalApi.Basvuru?>(null) }
    val gizle = remember { mutableStateOf<PortalApi.Sikayet?>(null) }
    val kapsam = rememberCoroutineScope()

    // The Unit key runs the first load once when the window enters composition, and the work
    // itself runs in kapsam, which is cancelled when the window leaves.
    LaunchedEffect(Unit) { yukle(kapsam, dukkanlar, hata, sikayetler, gizliler, ist) }

    // A null list, whether still loading or failed, counts as zero; for example, three
    // applications with one marked "bekliyor" give 1.
    val bekleyen = dukkanlar.value?.count { it.durum == "bekliyor" } ?: 0
    val acikSikayet = sikayetler.value?.count { it.durum == "acik" } ?: 0

    Pencere(
        baslik = "Pazar yeri yönetimi",
        altBaslik = "Yalnız siz görürsünüz · onay, engel ve şikâyetler",
        simge = Simge.kalkan,
        renk = Kisim.PAZAR.renk,
        genislik = 860.dp,
        kapat = kapat,
        ikincilRenk = Kisim.PAZAR.renk2,
        icerik = { pencereIcerik(kapsam, kapat, dukkanlar, hata, sikayetler, gizliler, ist, this) },
        altIcerik = { pencereAltIcerik(ist, bekleyen, acikSikayet, gizliler, dukkanlar, sekme, hata, arama, kapsam, mesgul, sikayetler, engelle, kapalilar, gizle, this) },
    )

    // ── Engelle (sebepli) ───────────────────────────────────────────────────
    engelleDeger(engelle)?.let { b ->
        val hepsi = ENGEL_SEBEPLERI
        SebepPenceresi(
            baslik = "Dükkânı engelle",
            aciklama = "${b.ad.ifBlank { "Dükkân ${b.no}" }} · ilanları ve mesajları herkesten kalkar, yeni yazamaz",
            sebepler = hepsi,
            eylemAd = "Engelle",
            eylemRenk = Renk.kirmizi,
            kapat = remember { { engelleAyarla(engelle, null) } },
            onayla = remember(b, kapsam) {
                { sebep ->
                    withContext(Dispatchers.IO) { basvuruEngelle(b, sebep) }
                    // The reload launches its own coroutine, so onayla returns right after the
                    // block call without waiting for it; if basvuruEngelle throws, the reload is
                    // never reached.
                    yukle(kapsam, dukkanlar, hata, sikayetler, gizliler, ist)
                }
            },
        )
    }

    // ── Şikâyet gizle (sebepli) ─────────────────────────────────────────────
    gizleDeger(gizle)?.let { s ->
        val hepsi = SIKAYET_SEBEPLERI
        // The title follows the complaint type: "ilan" gives the listing title, and any other
        // value gives the message title.
        SebepPenceresi(
            baslik = if (s.tur == "ilan") "İlanı gizle" else "Mesajı gizle",
            aciklama = "Tüm dükkânlardan kalkar · istediğinizde geri açabilirsiniz",
            sebepler = hepsi,
            eylemAd = "Gizle",
            eylemRenk = Renk.kirmizi,
            kapat = remember { { gizleAyarla(gizle, null) } },
            onayla = remember(s, kapsam) {
                { sebep ->
                    withContext(Dispatchers.IO) { sikayetGizle(s, sebep) }
                    // As after blocking, the lists show the hidden item only once the new load has
                    // finished.
                    yukle(kapsam, dukkanlar, hata, sikayetler, gizliler, ist)
                }
            },
        )
    }
}
