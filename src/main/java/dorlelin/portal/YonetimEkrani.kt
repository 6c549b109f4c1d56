/*
 * The portal's admin window and its dialogs, in one file: YonetimPenceresi with its loader, the
 * action wrapper and the application, complaint and hidden-item rows; the reason dialog
 * SebepPenceresi, and the complaint and hide dialogs built on it.
 */
package dorlelin.portal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.TR
import dorlelin.ekran.Kisim
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.AramaKutusu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Private composable, usable only inside a Column, showing the fixed text on how a report is
 * reviewed, at 14 sp with 20 sp line height.
 */

@Composable
private fun ColumnScope.incelemeAciklamasi() {
    Text("Ay Pro inceleyecek. Kural ihlali varsa ilan kaldırılır ya da dükkânın üyeliği " +
            "durdurulur. Şikâyet eden dükkân karşı tarafa gösterilmez.",
        color = Renk.yazi, fontSize = 14.sp, lineHeight = 20.sp)
}

/*
 * Four tabs for the portal lists, each carrying its display title.
 */

private enum class Sekme(val ad: String) { BASVURU("Başvurular"), UYE("Üyeler"), SIKAYET("Şikâyetler"), GIZLI("Gizlenenler") }

/*
 * Defines two fixed lists of reason labels and a dialog that builds a reason from a picked label
 * plus a free note. The dialog keeps its choice, note, error and busy flag in remembered state and
 * passes setters for them to the action row and the option content, which hands the reason to the
 * suspend onay callback.
 */

private val SIKAYET_SEBEPLERI = listOf(
    "Sahte / dolandırıcılık",
    "Çalıntı cihaz şüphesi",
    "Hakaret / küfür",
    "Yasak ürün",
    "Reklam / spam",
    "Yanlış bilgi",
    "Diğer"
)

private val ENGEL_SEBEPLERI = listOf(
    "Dolandırıcılık",
    "Çalıntı cihaz",
    "Hakaret / küfür",
    "Yasak ürün",
    "Spam",
    "Kurallara uymama"
)

// Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
private fun tarihKisa(iso: String) = iso.take(16).replace("T", " ")

// Dialog that asks for a reason (a choice plus an optional note) before confirming.
@Composable
fun SebepPenceresi(
    baslik: String, alt: String, secenekler: List<String>, onayMetni: String, renk: Color,
    kapat: () -> Unit, sonraKapat: Boolean = true, onay: suspend (String) -> Unit
) {
    var secili by remember { mutableStateOf<String?>(null) }
    var not by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    // The scope is tied to the dialog's composition and is handed to the action row because onay
    // is a suspend function.
    val scope = rememberCoroutineScope()
    // Joins the choice and the trimmed note with ": " and drops whichever is missing, so "Spam"
    // with " tekrar " gives "Spam: tekrar", a blank note gives "Spam", and nothing gives an empty
    // string.
    val sebep = listOfNotNull(secili, not.trim().ifBlank { null }).joinToString(": ")
    Pencere(
        baslik, alt, Simge.uyari, renk, 560.dp, kapat, null,
        aksiyon = {
            satirIcerigi(kapat, onayMetni, sebep, scope, onay, sonraKapat, mesgul, { mesgul = it }, { hata = it })
        }
    ) {
        secenekIcerigi(secenekler, renk, secili, not, { secili = it }, { not = it }, hata)
    }
}

/*
 * Shows a dialog where the user picks a reason from a row of chips, can add a free-text note, and
 * then confirms. The chosen chip and the note are joined into one reason string. That string is
 * passed to the suspend `onay` callback, which runs in a coroutine. A non-null return is treated
 * as an error message and shown in the dialog. A null return closes the dialog, but only when
 * `sonraKapat` is true.
 */

// The dialog's bottom row: cancel, the spinner while `onay` runs, and the confirm button.
@Composable
private fun RowScope.satirIcerigi(
    kapat: () -> Unit, onayMetni: String, sebep: String, kapsam: CoroutineScope, onay: suspend (String) -> Unit,
    sonraKapat: Boolean, mesgul: Boolean, mesgulYaz: (Boolean) -> Unit, hataYaz: (String?) -> Unit,
) {
            CamDugme("Vazgeç") { kapat() }
            if (mesgul) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Renk.altin,
                    strokeWidth = 3.dp,
                )
            }
            AltinDugme(
                onayMetni,
                Simge.tik,
                enabled = !mesgul && sebep.isNotBlank(),
            ) {
                // The button is enabled only when `sebep` is non-blank, so a note alone is enough.
                // With no chip and note " a ", `sebep` is "a". With chip "X" and the same note, it
                // is "X: a".
                mesgulYaz(true)
                // Clearing `hata` here removes the previous error message before each new attempt.
                hataYaz(null)
                kapsam.launch { sebepOnayiGonder(onay, sebep, sonraKapat, kapat, hataYaz, mesgulYaz) }
            }
}

// The dialog's body: the reason chips, the free note and the last error.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.secenekIcerigi(
    secenekler: List<String>, renk: Color, secili: String?, not: String,
    seciliYaz: (String?) -> Unit, notYaz: (String) -> Unit, hata: String?,
) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                secenekler.forEach { s ->
                    dorlelin.tasarim.Cip(
                        etiket = s,
                        secili = secili == s,
                        renk = renk,
                    ) {
                        // Tapping the selected chip again clears the selection
                        seciliYaz(if (secili == s) null else s)
                    }
                }
            }
            dorlelin.tasarim.Alan(
                etiket = "Açıklama (isteğe bağlı)",
                deger = not,
                degisti = { notYaz(it.take(250)) },
                modifier = Modifier.fillMaxWidth(),
                tekSatir = false,
                yukseklik = 80.dp,
            )
            // The error stays under the field until the next confirm clears it.
            hata?.let { dorlelin.tasarim.Uyari(it) }
        }
}

/*
 * Lets the user file a complaint: a reason picker collects a reason, the chosen reason is sent
 * together with the four identifying arguments, and the same composable then switches to a
 * thank-you window. The switch is driven only by the remembered flag, which is set after the send
 * returns.
 */

/** Şikâyeti Ay Pro'ya iletir; karşı taraf görmez. */
@Composable
fun SikayetPenceresi(tur: String, hedef: String, ref: String, ozet: String, kapat: () -> Unit) {
    // Stays false until a send completes and is never reset here.
    val gitti = remember { mutableStateOf(false) }
    if (gitti.value) { // gönderimden sonra teşekkür
        Pencere(
            baslik = "Şikâyetiniz alındı", altBaslik = "Teşekkürler", kapat = kapat, genislik = 480.dp,
            simge = Simge.tik, renk = Renk.yesil,
            butonlar = { TextButton(onClick = kapat, modifier = Modifier.fillMaxWidth()) { Text("Tamam", color = Renk.anaMetin) } },
        ) {
            Text("Şikâyetiniz Ay Pro ekibine iletildi. En kısa sürede düzenler, sonucu adminiz size bildirir.", color = Renk.aciklama, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
        }
        // Returning early keeps the picker from also being shown.
        return
    }
    // Keyed on all four inputs so a rebuilt lambda never sends stale values; if sikayetGonder
    // throws, the flag stays false and the picker remains.
    val onGonder: suspend (String) -> Unit = remember(tur, hedef, ref, ozet) {
        { sebep: String -> withContext(Dispatchers.IO) { sikayetGonder(tur, hedef, ref, ozet, sebep) }; gitti.value = true }
    }
    SebepPenceresi(
        baslik = "Şikâyet et", alt = "${Portal.ad(hedef)} · Ay Pro'ya iletilir, karşı taraf görmez",
        onayMetni = "Gönder", sonraKapat = false,
        renk = Renk.turuncu, secenekler = SIKAYET_SEBEPLERI, kapat = kapat, onay = onGonder,
    )
}

/*
 * Runs an admin window for the marketplace. One composable keeps all screen state in remembered
 * MutableState holders and passes it to the content builders and to two dialogs that ask for a
 * reason. Every load goes through one function, which launches a coroutine in the window's scope,
 * fetches the admin data with the stored session key, and fills the lists and statistics or an
 * error text. Blocking and hiding run their network call on the IO dispatcher and then call that
 * same loader, so each change is followed by a full refresh.
 */

/** Yönetim bilgilerini (başvurular, şikâyetler, gizliler, istatistik) yeniden yükler. */
private fun yukle(
    kapsam: CoroutineScope,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    hata: MutableState<String?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) {
    // The four fetches run one after another, each in its own try, so a failing call does not stop
    // the later ones. A successful shop fetch clears hata, but a failing complaint fetch after it
    // sets hata again.
    kapsam.launch {
            try {
                val liste = withContext(Dispatchers.IO) { basvurulariGetir() }
                dukkanlar.value = liste
                hata.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                hata.value = e.message
            }
            try {
                val (s, g) = withContext(Dispatchers.IO) { sikayetleriGetir() }
                sikayetler.value = s
                gizliler.value = g
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                hata.value = e.message
            }
            // İstatistik ve ek veri hataları gösterilmez, yok sayılır.
            try {
                val istatistik = withContext(Dispatchers.IO) { yonetimIstatistikYukle() }
                ist.value = istatistik
            } catch (e: Exception) { }
            try {
                withContext(Dispatchers.IO) { yonetimUyeleriTazele() }
            } catch (e: Exception) { }
    }
}

// anahtar stays in mesgul while the action runs, and the finally clears it whether blok
// succeeds or throws. A failure skips the reload.
private fun islem(
    kapsam: CoroutineScope,
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
    anahtar: String,
    blok: () -> Unit,
) {
        mesgul.value = anahtar
        hata.value = null
        kapsam.launch {
            try {
                withContext(Dispatchers.IO) { islemCalistir(blok) }
                yukle(kapsam, dukkanlar, hata, sikayetler, gizliler, ist)
            } catch (e: Exception) {
                hata.value = e.message
            } finally {
                mesgul.value = null
            }
        }
}

// Returns null when the list is not loaded or no entry has that no, and with duplicates the
// first match wins.
private fun noIleBul(dukkanlar: MutableState<List<PortalApi.Basvuru>?>, no: String): PortalApi.Basvuru? {
        return dukkanlar.value?.firstOrNull { it.no == no }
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
    val mesgul = remember { mutableStateOf<String?>(null) }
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
        altKisim = { yenileVeKapat(kapsam, kapat, dukkanlar, hata, sikayetler, gizliler, ist) },
    ) { YonetimPenceresiIcerik(ist, bekleyen, acikSikayet, gizliler, dukkanlar, sekme, hata, arama, kapsam, mesgul, sikayetler, engelle, kapalilar, gizle) }

    // ── Engelle (sebepli) ───────────────────────────────────────────────────
    engelleDeger(engelle)?.let { b ->
        val hepsi = ENGEL_SEBEPLERI
        SebepPenceresi(
            baslik = "Dükkânı engelle",
            alt = "${b.ad.ifBlank { "Dükkân ${b.no}" }} · ilanları ve mesajları herkesten kalkar, yeni yazamaz",
            secenekler = hepsi,
            onayMetni = "Engelle",
            renk = Renk.kirmizi,
            kapat = remember { { engelleAyarla(engelle, null) } },
            onay = remember(b, kapsam) {
                { sebep ->
                    withContext(Dispatchers.IO) { basvuruKaldir(b, sebep) }
                    // The reload launches its own coroutine, so onayla returns right after the
                    // block call without waiting for it; if basvuruKaldir throws, the reload is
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
            alt = "Tüm dükkânlardan kalkar · istediğinizde geri açabilirsiniz",
            secenekler = hepsi,
            onayMetni = "Gizle",
            renk = Renk.kirmizi,
            kapat = remember { { gizleAyarla(gizle, null) } },
            onay = remember(s, kapsam) {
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

/*
 * Builds two pieces of the management screen: a confirmation dialog that collects a reason before
 * hiding an entry everywhere, and a rounded, lightly tinted row container that can be faded.
 */

// Asks for a reason, then hides the entry from every shop on the IO dispatcher.
@Composable
fun YoneticiGizlePenceresi(ref: String, baslik: String, kapat: () -> Unit) {
    // The confirm callback is kept with remember, keyed on ref and baslik, so the same lambda
    // survives recomposition and is rebuilt only when those values change.
    SebepPenceresi(
        baslik = "Herkesten gizle",
        alt = "$baslik · tüm dükkânlardan kalkar, Yönetim › Gizlenenler'den geri açılır",
        secenekler = SIKAYET_SEBEPLERI,
        onayMetni = "Gizle",
        renk = Renk.kirmizi,
        kapat = kapat,
        onay = remember(ref, baslik) { { sebep -> withContext(Dispatchers.IO) { yoneticiGizle(ref, sebep, baslik) } } },
    )
}

@Composable
private fun Satir(saydamlik: Float = 1f, icerik: @Composable RowScope.() -> Unit) {
    // The tint alpha is 0.04·saydamlik + 0.01, so the default of 1 gives 0.05 and 0 still leaves
    // 0.01. Clip comes before background so the tint follows the rounded corners, and padding
    // comes after it so the tint also covers the padded area.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Renk.yazi.copy(alpha = 0.04f * saydamlik + 0.01f)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = icerik,
    )
}

/*
 * Admin-screen helpers that turn button clicks and tab choices into writes on Compose MutableState
 * holders owned by the caller. The tab chips read the pending and open-complaint counts and the
 * hidden and application lists to put a number on each chip, and write the chosen tab back into
 * sekme. Each application action passes the application's no and a lambda calling PortalApi.karar
 * with a decision word to islem. Refresh hands the same holders to yukle. Nothing here keeps its
 * own state.
 */

// Pieces of the admin screen: the button rows of the dialogs, the tab chips and the small
// actions they call.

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
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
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
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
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
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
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
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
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
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) {
    // Identical call to basvuruOnayla as well.
    islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, b.no) {
        PortalApi.karar(b.no, "onayla")
    }
}

/*
 * Draws one admin row for a shop application, and holds small helpers that forward complaint and
 * selection actions. The left column shows the name, the complaint badge, contact details, an info
 * line and any reason. A status badge follows, and any status other than the three known ones
 * shows as "Bekliyor". The action area is chosen by branch order: the busy spinner first, then
 * buttons by status. Every click handler receives the same shared MutableState holders (busy
 * marker, error, the shop, complaint and hidden lists, and ist), so all actions update the screen
 * through one set of state.
 */

// Bir başvurunun yönetim satırı: bilgiler, durum etiketi ve eylem düğmeleri.
@Composable
private fun RowScope.yonetimSatir(
    b: PortalApi.Basvuru,
    kapsam: CoroutineScope,
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
    engelle: MutableState<PortalApi.Basvuru?>,
) {
    // İçerik
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Ad + şikâyet sayısı
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to "Dükkân " plus the record number, kept to one line with
            // an ellipsis.
            Text(b.ad.ifBlank { "Dükkân ${b.no}" }, color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The badge appears only for a positive count, so zero shows nothing.
            if (b.sikayet > 0) Rozet("${b.sikayet} şikâyet", Renk.turuncu)
        }
        // Blank parts are dropped at both levels. For example, with yetkili X, an empty phone, an
        // empty ilçe and il Y, the inner join gives "Y" and the result is "X · Y".
        val iletisim = listOf(b.yetkili, b.tel, listOf(b.ilce, b.il).filter { it.isNotBlank() }.joinToString(", "))
            .filter { it.isNotBlank() }.joinToString(" · ")
        Text(iletisim, color = Renk.soluk, fontSize = 13.sp)
        // Künye: numara + başvuru tarihi; son görülme ve sürüm yalnız doluysa.
        val kunye = buildList {
            // Number and application date are always listed, while the last two entries appear
            // only when non-blank, so the line has two to four parts joined by " · ".
            add("No ${b.no}")
            add("Başvuru: ${tarihKisa(b.basvuru)}")
            if (b.sonGorulme.isNotBlank()) add("son görülme: ${tarihKisa(b.sonGorulme)}")
            if (b.surum.isNotBlank()) add("sürüm ${b.surum}")
        }.joinToString(" · ")
        Text(kunye, color = Renk.soluk, fontSize = 12.sp)
        // The reason line appears only when the reason is non-blank and is drawn in red.
        if (b.sebep.isNotBlank()) Text("Sebep: ${b.sebep}", color = Renk.kirmizi, fontSize = 12.sp)
    }
    // Etiket
    when (b.durum) {
        "onayli" -> Rozet("Onaylı", Renk.yesil)
        "red" -> Rozet("Reddedildi", Renk.kirmizi)
        "kaldirildi" -> Rozet("Engelli", Renk.kirmizi)
        else -> Rozet("Bekliyor", Renk.turuncu)
    }
    // Eylemler
    when {
        // İşlem sürerken düğmeler yerine gösterge; açık anahtarı bizimkiyle
        // aynı olan onaylı kayıt için düğme yok.
        mesgul.value == b.no ->
            CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
        // This branch comes after the busy check, so a row whose action is running shows the
        // spinner whatever its status. Its lambda is keyed only on b because it uses the engelle
        // holder and not the scope.
        b.durum == "onayli" && b.pubkey != Kimlik.acik ->
            CamDugme("Engelle", Simge.kilit, onClick = remember(b) { { basvuruEngelle(b, engelle) } })
        // This branch is reached only by an approved record whose key equals Kimlik.acik, and it
        // shows nothing.
        b.durum == "onayli" -> Unit
        // The lambdas are remembered per scope and record, so holders passed later with the same
        // kapsam and b are not picked up.
        b.durum == "bekliyor" -> {
            AltinDugme("Onayla", Simge.tik, onClick = remember(kapsam, b) { { basvuruOnayla(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
            CamDugme("Reddet", Simge.carpi, onClick = remember(kapsam, b) { { basvuruReddet(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
        }
        // A blocked record offers only the unblock button.
        b.durum == "kaldirildi" ->
            CamDugme("Engeli kaldır", Simge.iade, onClick = remember(kapsam, b) { { basvuruOnaylaIkinci(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
        else ->
            AltinDugme("Onayla", Simge.tik, onClick = remember(kapsam, b) { { basvuruOnaylaUcuncu(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) } })
    }
}

// ———————————————————————————— Komut aracıları ————————————————————————————

private fun gizleSecimi(s: PortalApi.Sikayet, gizle: MutableState<PortalApi.Sikayet?>) {
    // Only forwards the selected complaint to gizleAyarla, with no other work.
    gizleAyarla(gizle, s)
}

private fun engelleSecimi(hedef: PortalApi.Basvuru, engelle: MutableState<PortalApi.Basvuru?>) {
    // Only forwards the target record to engelleAyarla.
    engelleAyarla(engelle, hedef)
}

// Şikâyet işlemleri: sikayetIslem'e true (onay) ya da false (ret) ile gider.
private fun sikayetOnayla(
    s: PortalApi.Sikayet,
    kapsam: CoroutineScope,
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) = islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, s.id) { PortalApi.sikayetIslem(s.id, true) }

/**
 * Same path as sikayetOnayla but passes false, and s.id is handed to islem in both.
 */
private fun sikayetReddet(
    s: PortalApi.Sikayet,
    kapsam: CoroutineScope,
    mesgul: MutableState<String?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) = islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, s.id) { PortalApi.sikayetIslem(s.id, false) }

/*
 * Draws one complaint entry in a moderation list as a row. A weighted text column on the left
 * shows badges, the reason, the excerpt and who reported it. On the right is either a progress
 * spinner or the action buttons. All state comes in as shared MutableState holders, and the
 * buttons pass them on to the yonetimPenceresi helpers.
 */

// Draws one complaint row: its badges, texts and the action buttons for the item.
@Composable
private fun RowScope.Sikayet(
    sikayet: PortalApi.Sikayet,
    hedef: PortalApi.Basvuru?,
    gizlendi: Boolean,
    mesgul: MutableState<String?>,
    gizlenebilir: Boolean,
    kapsam: CoroutineScope,
    gizle: MutableState<PortalApi.Sikayet?>,
    engelle: MutableState<PortalApi.Basvuru?>,
    hata: MutableState<String?>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    ist: MutableState<PortalApi.Istatistik?>,
) {
    // The weight(1f) gives the text column all the leftover width, so the buttons keep their
    // natural size at the right edge; that is why the function extends RowScope.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any tur outside the three listed values, including an empty one, is labelled
            // "Dükkân".
            Rozet(
                when (sikayet.tur) { "mesaj" -> "Özel mesaj"; "genel" -> "Genel oda"; "ilan" -> "İlan"; else -> "Dükkân" },
                Kisim.PAZAR.renk
            )
            Text(sikayet.hedefAd.ifBlank { "Dükkân" }, color = Renk.yazi, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null hedef shows no badge; only durum "kaldirildi" adds "Engelli".
            if (hedef?.durum == "kaldirildi") Rozet("Engelli", Renk.kirmizi)
            if (gizlendi) Rozet("Gizlendi", Renk.soluk)
        }
        // A blank reason prints as "Sebep: -" instead of an empty label.
        Text("Sebep: ${sikayet.sebep.ifBlank { "-" }}", color = Renk.turuncu, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (sikayet.ozet.isNotBlank())
            Text("“${sikayet.ozet}”", color = Renk.yazi, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        Text("Şikâyet eden: ${sikayet.sikayetciAd} · ${tarihKisa(sikayet.zaman)}",
            color = Renk.soluk, fontSize = 12.sp)
    }
    // The mesgul value holds the id of the complaint currently being handled. When it matches, the
    // spinner replaces every button in this row only, so the row cannot be acted on twice.
    if (mesgul.value == sikayet.id) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            // The hide button needs both gizlenebilir and not yet hidden. Its label says "İlanı
            // gizle" only for tur "ilan".
            if (gizlenebilir && !gizlendi) {
                CamDugme(
                    if (sikayet.tur == "ilan") "İlanı gizle" else "Mesajı gizle", Simge.gozKapali,
                    onClick = { gizleSecimi(sikayet, gizle) }
                )
            }
            // The block button needs a non-null hedef with durum "onayli" and a pubkey different
            // from Kimlik.acik.
            if (hedef != null && hedef.durum == "onayli" && hedef.pubkey != Kimlik.acik) {
                CamDugme("Dükkânı engelle", Simge.kilit,
                    onClick = { engelleSecimi(hedef, engelle) })
            }
            // Only durum "acik" offers "Kapat"; every other status, including unknown ones, offers
            // "Yeniden aç".
            if (sikayet.durum == "acik") {
                AltinDugme("Kapat", Simge.tik,
                    onClick = {
                        sikayetOnayla(sikayet, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    })
            } else {
                CamDugme("Yeniden aç", Simge.iade,
                    onClick = {
                        sikayetReddet(sikayet, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    })
            }
        }
    }
}

/*
 * Renders one row of the management list of hidden entries and wires its reopen button. The row
 * shows a title, a source-and-date line and an optional reason. Tapping the button hands the
 * entry's ref to yonetimPenceresiIslem as the busy key along with the shared list states. The row
 * shows a spinner instead of the button while the busy state equals that ref.
 */

// Unhides a hidden entry again.
private fun yonetimGizleIslemi(g: PortalApi.Gizli, kapsam: CoroutineScope, mesgul: MutableState<String?>, hata: MutableState<String?>, dukkanlar: MutableState<List<PortalApi.Basvuru>?>, sikayetler: MutableState<List<PortalApi.Sikayet>?>, gizliler: MutableState<List<PortalApi.Gizli>>, ist: MutableState<PortalApi.Istatistik?>) = islem(kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, g.ref) { PortalApi.gizle(g.ref, false) }

@Composable
private fun RowScope.yonetimSatirIcerigi(g: PortalApi.Gizli, kapsam: CoroutineScope, mesgul: MutableState<String?>, hata: MutableState<String?>, dukkanlar: MutableState<List<PortalApi.Basvuru>?>, sikayetler: MutableState<List<PortalApi.Sikayet>?>, gizliler: MutableState<List<PortalApi.Gizli>>, ist: MutableState<PortalApi.Istatistik?>) {
            // The weighted column takes the row's spare width, so the trailing spinner or button
            // keeps its own size.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // A blank title falls back by ref prefix, so refs starting with "30402:" read as a
                // listing and all others as a general room message.
                Text(g.baslik.ifBlank { if (g.ref.startsWith("30402:")) "İlan" else "Genel oda mesajı" }, color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // For "30402:abc:x" the second colon field, "abc", goes to Portal.ad, and a ref
                // with no second field passes an empty string.
                Text(listOf(if (g.ref.startsWith("30402:")) Portal.ad(g.ref.split(":").getOrElse(1) { "" }) else "Genel oda", tarihKisa(g.zaman)).joinToString(" · "), color = Renk.soluk, fontSize = 12.sp)
                // The reason line appears only when a non-blank reason exists.
                if (g.sebep.isNotBlank()) Text("Sebep: ${g.sebep}", color = Renk.kirmizi, fontSize = 12.sp)
            }
            // Matching the busy state against this row's ref keeps the spinner on the one row
            // being processed and hides its button, so that row cannot be tapped again meanwhile.
            if (mesgul.value == g.ref) CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
            else CamDugme("Geri aç", Simge.goz) { yonetimGizleIslemi(g, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist) }
}

/*
 * Builds the body of the management window. It shows a usage statistics card, a row of tab chips,
 * any error, a loading spinner and then the list for the selected tab. Every piece of state comes
 * in as a MutableState owned by the caller. The same states and coroutine scope are passed down to
 * each row, so an action in a row can update the shared lists and counts. Filtering and sorting
 * are worked out again on every recomposition from sekme, arama and kapalilar, so nothing is
 * cached here.
 */

/**
 * bekleyen and acikSikayet are plain counts used only by the tab chips. The list tabs read the
 * MutableState lists directly.
 */
@androidx.compose.runtime.Composable
private fun ColumnScope.YonetimPenceresiIcerik(
    ist: MutableState<PortalApi.Istatistik?>,
    bekleyen: Int,
    acikSikayet: Int,
    gizliler: MutableState<List<PortalApi.Gizli>>,
    dukkanlar: MutableState<List<PortalApi.Basvuru>?>,
    sekme: MutableState<Sekme>,
    hata: MutableState<String?>,
    arama: MutableState<String>,
    kapsam: CoroutineScope,
    mesgul: MutableState<String?>,
    sikayetler: MutableState<List<PortalApi.Sikayet>?>,
    engelle: MutableState<PortalApi.Basvuru?>,
    kapalilar: MutableState<Boolean>,
    gizle: MutableState<PortalApi.Sikayet?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Programı kullananların sayıları
        ist.value?.let { s ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Renk.altin.copy(alpha = 0.10f)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("Programı kullananlar", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Son 24 saat: ${s.gun1} · son 7 gün: ${s.gun7} · son 30 gün: ${s.gun30} · kayıtlı: ${s.toplam}",
                    color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Versions are sorted by count, highest first. For example, the map {"3": 5, "2":
                // 9} gives " · sürümler: v2: 9, v3: 5". An empty map gives an empty suffix, so the
                // next line ends at the pending count.
                val surum = if (s.surumler.isEmpty()) "" else
                    " · sürümler: " + s.surumler.entries.sortedByDescending { it.value }.joinToString(", ") { "v${it.key}: ${it.value}" }
                Text("Pazar yeri üyesi: ${s.uye} · bekleyen: ${s.bekleyen}$surum", color = Renk.soluk, fontSize = 12.sp)
                // Site ziyaret ve indirme sayıları
                if (s.site.isNotEmpty()) {
                    // Any of these keys may be missing, and each shown value then falls back to 0.
                    // The whole site block is skipped when the map is empty.
                    val g1 = s.site["gun1"]; val g7 = s.site["gun7"]; val g30 = s.site["gun30"]; val top = s.site["toplam"]
                    Spacer(Modifier.height(6.dp))
                    Text("site.example", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Ziyaret · bugün ${g1?.tekil ?: 0} kişi · 7 gün ${g7?.tekil ?: 0} · 30 gün ${g30?.tekil ?: 0}",
                        color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("İndirme · bugün ${g1?.indirme ?: 0} · 7 gün ${g7?.indirme ?: 0} · 30 gün ${g30?.indirme ?: 0} · toplam ${top?.indirme ?: 0}",
                        color = Renk.yazi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Sayfa açılışı 30 gün: ${g30?.ziyaret ?: 0} · program kendini güncelledi 30 gün: ${g30?.guncelleme ?: 0}",
                        color = Renk.soluk, fontSize = 12.sp)
                }
            }
        }

        // FlowRow wraps the chips onto extra lines when the window is too narrow for all of them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            sekmeDugmeleri(bekleyen, acikSikayet, gizliler, dukkanlar, sekme)
        }
        hata.value?.let { Uyari(it) }
        // A null shop list means the shops have not loaded yet. Later steps treat null as an empty
        // list, but they hold back their empty messages until it loads.
        if (dukkanlar.value == null)
            CircularProgressIndicator(Modifier.size(24.dp), Renk.altin, 3.dp)

        val secili = sekme.value
        when (secili) {
            Sekme.BASVURU, Sekme.UYE -> {
                // The query and each field are both lowercased with the TR locale, so the dotted
                // and dotless i letters compare the same way on both sides.
                val q = arama.value.trim().lowercase(TR)
                // Başvuru sekmesi bekleyenleri, üye sekmesi ötekileri gösterir
                val bekleyenMi = secili == Sekme.BASVURU
                // A shop stays only when its pending state matches the tab. For example, durum
                // "bekliyor" shows in BASVURU, and any other durum shows in UYE. When the query is
                // non-empty, at least one of the six fields must also contain it.
                val liste = (dukkanlar.value ?: emptyList()).filter { b ->
                    (b.durum == "bekliyor") == bekleyenMi &&
                            (q.isEmpty() || listOf(b.ad, b.yetkili, b.tel, b.il, b.ilce, b.no).any {
                                it.lowercase(TR).contains(q)
                            })
                }.let {
                    if (secili == Sekme.UYE)
                        // Sorting happens after filtering: by durum as a string in descending
                        // order, then by name.
                        it.sortedWith(compareByDescending<PortalApi.Basvuru> { b -> b.durum }.thenBy { b -> b.ad })
                    else it
                }
                // The search box appears only on the UYE tab. The query is shared, though, so text
                // typed there still filters the BASVURU list.
                if (secili == Sekme.UYE)
                    AramaKutusu(arama.value, { arama.value = it },
                        "Dükkân, yetkili, telefon, il…", Modifier.fillMaxWidth())
                if (dukkanlar.value != null && liste.isEmpty())
                    Text(if (bekleyenMi) "Bekleyen başvuru yok." else "Dükkân yok.",
                        modifier = Modifier.padding(12.dp), color = Renk.soluk, fontSize = 14.sp)
                liste.forEach { b ->
                    Satir {
                        yonetimSatir(b, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist, engelle)
                    }
                }
            }
            Sekme.SIKAYET -> {
                // Tapping the chip flips kapalilar. The filter below then shows either only
                // complaints whose durum is "acik" or all of them.
                Cip("Kapatılanlar da", kapalilar.value,
                    Renk.soluk) { kapalilar.value = !kapalilar.value }
                val liste = (sikayetler.value ?: emptyList())
                    .filter { kapalilar.value || it.durum == "acik" }
                if (sikayetler.value != null && liste.isEmpty())
                    Text("Açık şikâyet yok.", modifier = Modifier.padding(12.dp),
                        color = Renk.soluk, fontSize = 14.sp)
                liste.forEach { s ->
                    val hedef = noIleBul(dukkanlar, s.hedef)
                    // Yalnız ilan ve genel şikâyetleri, ref'i varsa, gizlenebilir
                    val ilanSikayeti = (s.tur == "ilan" || s.tur == "genel") && s.ref.isNotBlank()
                    // A complaint counts as already hidden when any hidden entry has the same ref.
                    val gizlendi = gizliler.value
                        .any { it.ref == s.ref }
                    // Complaints that are not open are drawn at 0.55 opacity, so closed ones stay
                    // visible but fade back.
                    Satir(saydamlik = if (s.durum == "acik") 1f else 0.55f) {
                        Sikayet(s, hedef, gizlendi, mesgul, ilanSikayeti, kapsam, gizle, engelle, hata, dukkanlar, sikayetler, gizliler, ist)
                    }
                }
            }
            Sekme.GIZLI -> {
                if (gizliler.value.isEmpty())
                    Text("Gizlenen ilan ya da mesaj yok.", modifier = Modifier.padding(12.dp),
                        color = Renk.soluk, fontSize = 14.sp)
                // Hidden entries are sorted by ref in descending string order, not by number.
                gizliler.value.sortedByDescending { it.ref }.forEach { g ->
                    Satir {
                        yonetimSatirIcerigi(g, kapsam, mesgul, hata, dukkanlar, sikayetler, gizliler, ist)
                    }
                }
            }
        }
    }
}
