/*
 * Draws a small rounded chip reading "Uzaktan bağlantı" whose tap sets a local flag that composes
 * UzakPenceresi, and the window's callback clears that flag again. While UzakAna.acik is true, a
 * status dot precedes the text, red when UzakAna.izleyen is true and green otherwise.
 */
package dorlelin.uzak

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Isaret
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext



/*
 * UzakEkran — uzaktan bağlantı ekranı.
 *
 * Küçük bir çip gösterilir; dokununca uzaktan bağlantı penceresi açılır.
 */

/** Kodu üçerli gruplara bölüp aralarına boşluk koyar. */
private fun kodBicimi(k: String): String =
    k.chunked(3).joinToString(" ")

@Composable
fun UzakCipi() {
    // The chip keeps its own window flag, separate from UzakAna.acik. It starts false so the
    // window is closed, and remember keeps it across recompositions.
    var acik by remember { mutableStateOf(false) }
    // Clip comes before background and clickable so the fill and ripple stay inside the rounded
    // corners. Padding comes after clickable so the padded area is also tappable.
    Row(modifier = Modifier
        .clip(RoundedCornerShape(12.dp))
        .background(Renk.yazi.copy(alpha = .055f))
        .border(1.dp, Renk.altin.copy(alpha = .35f), RoundedCornerShape(12.dp))
        .clickable { acik = true }
        .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bağlantı açıkken durum noktası: izleyen varsa kırmızı, yoksa yeşil
        if (UzakAna.acik) {
            // A 4.dp corner radius on an 8.dp box is half its side, giving a round dot.
            Box(modifier = Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (UzakAna.izleyen) Renk.kirmizi else Renk.yesil))
        }
        Text(text = "Uzaktan bağlantı", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // The window is composed after the Row, outside the chip's layout.
    if (acik) UzakPenceresi { acik = false }
}

/**
 * Uzaktan izlenirken görünen üst şerit: durum metni, sohbet düğmesi (okunmamış sayacıyla) ve
 * kes düğmesi. Sohbet düğmesine basılınca sohbet penceresi açılır.
 */
@Composable
fun UzakSeridi() {
    // Called before the izleyen check, so a pending request is shown even when no session is
    // active yet.
    UzakIzinPenceresi()
    if (!UzakAna.izleyen) return
    var sohbetAcik by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFC62828)).padding(horizontal = 18.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ad = UzakAna.izleyenAd.ifBlank { "Biri" }
        val yetki = if (UzakAna.kontrolIzni) "ekranınızı görüyor ve kullanabiliyor" else "ekranınızı görüyor"
        Text(
            "Uzaktan bağlantı: $ad $yetki", modifier = Modifier.weight(1f),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The unread count is appended only when positive, e.g. okunmamis = 3 gives "Sohbet (3)";
        // opening the chat clears it to 0.
        CamDugme("Sohbet${if (UzakAna.okunmamis > 0) " (${UzakAna.okunmamis})" else ""}") {
            sohbetAcik = true; UzakAna.okunmamis = 0
        }
        AltinDugme("Kes") { UzakAna.durdur() }
    }

    if (sohbetAcik) {
        // Both the dialog's own close and the Kapat action only hide the chat; the session keeps
        // running until Kes calls durdur.
        Pencere(
            baslik = "Sohbet",
            altBaslik = UzakAna.izleyenAd.ifBlank { "Bağlı kişi" },
            altBaslikSimgesi = Simge.mesaj,
            altBaslikRenk = Renk.altin,
            drawGenislik = 460.dp,
            onKapat = { sohbetAcik = false },
            eylemler = {
                CamDugme("Kapat") { sohbetAcik = false }
            },
        ) {
            UzakSohbetMetin()
        }
    }
}

// Remote-access permission dialog: its countdown, its closing action and its content.
@Composable
private fun UzakIzinPenceresi() {
    // With no pending request nothing is drawn, so the dialog disappears once the request is
    // cleared.
    val ist = UzakAna.istek ?: return
    // Both options start ticked and reset whenever a different request arrives, because remember
    // is keyed on ist.
    val kontrol = remember(ist) { mutableStateOf(true) }
    val pano = remember(ist) { mutableStateOf(true) }
    // Counts whole seconds left, truncated: a deadline 30,500 ms away shows 30, and a deadline
    // already past shows 0 rather than a negative number.
    val kalan = remember(ist) { mutableStateOf(((ist.bitis - System.currentTimeMillis()) / 1000).coerceAtLeast(0)) }
    // Saniye başı geri sayım; süre inince iptal sayılır.
    LaunchedEffect(ist) {
        while (true) {
            // The check runs before the first delay, so an expired request is refused at once, and
            // break ensures only one refusal is sent.
            if (kalan.value <= 0L) { UzakAna.karar(false, false, false); break }
            delay(1000)
            kalan.value = ((ist.bitis - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        }
    }
    Pencere(
        baslik = "Bağlantı isteği",
        altyazi = "Bu bilgisayara bağlanmak istiyor · ${kalan.value} sn",
        simge = Simge.uyari,
        renk = Renk.turuncu,
        genislikDp = 520.dp,
        onKapat = remember { { UzakAna.karar(false, false, false) } },
        altCubuk = { IzinPenceresiDugmeleri(kontrol, pano) },
    ) { UzakIzinPenceresiIcerik(ist, kontrol, pano) }
}

/*
 * Renders a chat panel with a scrolling message list above a row holding a text field and a send
 * button, keeping the typed text in local state. Sending passes the current text to the caller's
 * gonder callback and then clears the field. Focus changes from the input area are reported
 * through odakDegisti.
 */


@Composable
fun SohbetPaneli(
    liste: List<UzakMesaj>,
    modifier: Modifier,
    odakDegisti: (Boolean) -> Unit = {},
    gonder: (String) -> Unit,
) {
    var yazi by remember { mutableStateOf("") }

    // liste her değiştiğinde son mesaja kaydırılır
    val durum = androidx.compose.foundation.lazy.rememberLazyListState()
    // Keyed on the list size, so it reruns only when messages are added or removed; going from 4
    // to 5 items scrolls to index 4.
    androidx.compose.runtime.LaunchedEffect(liste.size) {
        // The guard avoids scrolling to index -1 on an empty list.
        if (liste.isNotEmpty()) durum.animateScrollToItem(liste.size - 1)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the list all the height left after the input row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(), //tüm panelin ne kadarını el ediyor
            state = durum,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { items(liste) { MesajBalonu(it) } }

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) lets the field take the remaining row width, leaving the button its
            // natural size.
            Box(modifier = Modifier.weight(1f).onFocusChanged {
                odakDegisti(it.isFocused)
            }) {
                Alan("Mesaj", yazi, { yazi = it }, Modifier.fillMaxWidth(), aksiyon = { gonder(yazi); yazi = "" })
            }

            // The button is disabled while the text is empty or whitespace-only.
            AltinDugme(
                etiket = "Gönder", simge = Simge.ileri, onClick = { gonder(yazi); yazi = "" },
                etkin = yazi.isNotBlank()
            )
        }
    }
}

/*
 * Builds the remote-connection window, keeping its tab, code, password, busy, error and viewer
 * state and passing it to the content composable that changes it. While tab 1 is shown, work
 * repeats in the background; once the content sets a viewer, a separate screen shows it until
 * closed.
 */


@Composable
private fun UzakPenceresi(kapat: () -> Unit) {
    val sekme = remember { mutableStateOf(0) }
    val kod = remember { mutableStateOf("") }
    val bsifre = remember { mutableStateOf("") }
    val mesgul = remember { mutableStateOf(false) }
    val hata = remember { mutableStateOf<String?>(null) }
    val izleyici = remember { mutableStateOf<UzakIzleyici?>(null) }
    val kapsam = rememberCoroutineScope()
    // Sekme 1 aciksa defter yuklenir, ardindan gorev 15 saniyede bir arka planda tekrarlanir.
    LaunchedEffect(sekme.value) {
        // Because the effect is keyed on the tab, switching tabs cancels the running loop; any tab
        // other than 1 just ends the new run here.
        if (sekme.value != 1) return@LaunchedEffect
        UzakDefter.yukle()
        while (true) {
            // The repeated task runs on the IO dispatcher, keeping it off the composition thread.
            withContext(Dispatchers.IO) { uzakPenceresiGorev() }
            delay(15_000)
        }
    }

    Pencere(
        baslik = "Uzaktan bağlantı",
        alt = "Kod ve şifreyle ekranınızı paylaşın ya da başka bir bilgisayara bağlanın.",
        ikon = Simge.anahtar,
        vurgu = Renk.altin,
        genislik = 600.dp,
        onKapat = kapat,
        sekmelerSonra = {
            uzakPenceresiKapat(kapat)
        }
    ) {
        UzakPenceresiIcerigi(
            sekme = sekme,
            hata = hata,
            mesgul = mesgul,
            kapsam = kapsam,
            kod = kod,
            bsifre = bsifre,
            izleyici = izleyici,
        )
    }

    // Read once into a local so the null check smart-casts and the close callback acts on this
    // same viewer.
    val aktifIzleyici = izleyici.value
    if (aktifIzleyici != null) {
        UzakEkrani(aktifIzleyici) { aktifIzleyici.kapat(); izleyici.value = null }
    }
}

/*
 * Lists the computers saved in UzakDefter as tappable rows inside a bounded scroll area, and shows
 * only a hint when the list is empty. Tapping a row passes its code to the caller. The star and
 * delete actions call UzakDefter directly. A single pair of remembered values, the code being
 * edited and the draft name, switches at most one row into inline rename mode at a time.
 */


/**
 * Adres defteri bölümü: kayıtlı bilgisayarların listesi. Bir satıra dokunmak
 * kaydın kodunu [sec] ile bildirir; satırda favori, takma ad ve sil eylemleri vardır.
 */
@Composable
private fun AdresDefteri(
    sec: (String) -> Unit,
) {
    // Read again on every recomposition, so rows always follow the order UzakDefter.sirali
    // returns.
    val liste = UzakDefter.sirali()
    // Holds the code of the row in rename mode, or null when no row is being edited. Because rows
    // are matched by code, rows sharing a code would enter edit mode together.
    var duzenlenen by remember { mutableStateOf<String?>(null) }
    // One draft shared by all rows. It is reseeded from the row's current name each time "Ad" is
    // tapped.
    var yeniAd by remember { mutableStateOf("") }
    BolumEtiketi("Adres defteri")
    // Returns early after drawing the label. The remember calls above still run first, so their
    // state survives while the list is empty.
    if (liste.isEmpty()) {
        Text("Bağlandığınız bilgisayarlar burada listelenir.", color = Renk.soluk, fontSize = 12.sp)
        return
    }
    // Sınırlı yükseklikte kendi kaydırma alanı — liste büyüdükçe ekrana taşmasın.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (k in liste) {
            // Satıra dokunmak kaydın kodunu seçer.
            val acik = UzakDefter.cevrimici[k.kod] == true
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(Renk.yazi.copy(alpha = 0.035f))
                    .clickable { sec(k.kod) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A 9 dp square with 5 dp corners draws as a dot: green when online, faded
                // otherwise.
                Box(
                    Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(
                        if (acik) Renk.yesil else Renk.soluk.copy(alpha = 0.4f)
                    )
                )
                // Both the keyboard Done action and the Kaydet button save the draft through
                // adDegistir and then clear duzenlenen, which returns the row to its normal view.
                if (duzenlenen == k.kod) {
                    // Takma ad düzenleme — Enter / Kaydet kaydeder.
                    Box(Modifier.weight(1f)) {
                        Alan(
                            deger = yeniAd, onChange = { yeniAd = it }, etiket = "Takma ad",
                            modifier = Modifier.fillMaxWidth(),
                            onDone = { UzakDefter.adDegistir(k.kod, yeniAd); duzenlenen = null },
                        )
                    }
                    CamDugme("Kaydet") { UzakDefter.adDegistir(k.kod, yeniAd); duzenlenen = null }
                } else {
                    // Weight 1 gives the text column all the leftover width. The trailing star, Ad
                    // and delete controls keep their natural size, and long names get an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(
                            k.ad.ifBlank { "Adsız" },
                            color = Renk.yazi,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The online suffix is added only when acik is true, for example
                        // "formatted code · çevrimiçi".
                        Text(
                            kodBicimi(k.kod) + if (acik) " · çevrimiçi" else "",
                            color = Renk.soluk,
                            fontSize = 12.sp,
                        )
                    }
                    // Favori yıldızı, takma ad ve sil satırda.
                    Text(if (k.favori) "★" else "☆", Modifier.clickable { UzakDefter.favori(k.kod) }.padding(4.dp), color = Renk.altin, fontSize = 18.sp)
                    Text("Ad", Modifier.clickable { yeniAd = k.ad; duzenlenen = k.kod }.padding(4.dp), color = Renk.soluk, fontSize = 12.sp)
                    // Deletion calls UzakDefter.sil straight away, with no confirmation step.
                    Icon(Simge.sil, "Sil", Modifier.size(18.dp).clickable { UzakDefter.sil(k.kod) }, tint = Renk.soluk)
                }
            }
        }
    }
}

/*
 * Shows a remote screen session in a maximized window and forwards local mouse and keyboard input
 * to the session object through gonder as small maps. UzakEkrani keeps per-window state in
 * remembered states (fit mode, chat open and typing, area size, last button, clock) and passes
 * them with the window scope to icerik. Its effects close the window 2.5 seconds after the session
 * ends, call o.kapat when the composable leaves, tick the clock while the stage is "bekliyor" and
 * clear the unread count while chat is open. Input is forwarded only while the stage is "kabul"
 * and kontrol is true.
 */


private fun sigdirDegeri(sigdir: MutableState<Boolean>) = sigdir.value

// Size of the frame when scaled to fit the area while keeping its aspect ratio.
private fun kareBoyutu(kare: ImageBitmap?, boyut: IntSize): Pair<Float, Float> {
    // With no frame or an empty area, the area itself is returned.
    if (kare == null || boyut.width <= 0 || boyut.height <= 0) return boyut.width.toFloat() to boyut.height.toFloat()
    val kareOrani = kare.width.toFloat() / kare.height
    val alanOrani = boyut.width.toFloat() / boyut.height
    // For example, a 1920x1080 frame (ratio about 1.78) in a 1000x1000 area (ratio 1.0) is wider,
    // so it becomes 1000 wide and 1000/1.78, about 562.5, high.
    return if (kareOrani > alanOrani) boyut.width.toFloat() to boyut.width / kareOrani
    else boyut.height * kareOrani to boyut.height.toFloat()
}

private fun sohbetAcikMi(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun sohbetteYaziyorMu(sohbetteYaziyor: MutableState<Boolean>) = sohbetteYaziyor.value

private fun simdiYaz(simdi: MutableState<Long>, deger: Long) {
    simdi.value = deger
}

@Composable
private fun UzakEkrani(o: UzakIzleyici, kapat: () -> Unit) {
    val pencere = rememberWindowState(placement = WindowPlacement.Maximized)
    val sigdir = remember { mutableStateOf(true) }
    val sohbetAcik = remember { mutableStateOf(false) }
    val sohbetteYaziyor = remember { mutableStateOf(false) }
    val boyut = remember { mutableStateOf(IntSize.Zero) }
    // Release events no longer list the released button, so the button seen on press is kept here
    // and sent again on release.
    val sonDugme = remember { mutableStateOf(1) }
    val simdi = remember { mutableStateOf(System.currentTimeMillis()) }
    val kare = o.kare

    // Close the window a little after the session has ended.
    LaunchedEffect(o.bitti) {
        if (o.bitti) {
            delay(2500L)
            kapat()
        }
    }

    DisposableEffect(o) {
        // Ends the session when this window leaves the composition.
        onDispose { o.kapat() }
    }

    // Refresh the clock once a second while waiting for the other side.
    LaunchedEffect(o.asama) {
        while (o.asama == "bekliyor") {
            delay(1000L)
            simdiYaz(simdi, System.currentTimeMillis())
        }
    }

    // The message count is a key, so new messages arriving while chat is open also reset the
    // unread count.
    LaunchedEffect(sohbetAcikMi(sohbetAcik), o.sohbet.size) {
        if (sohbetAcikMi(sohbetAcik)) {
            o.okunmamis = 0
        }
    }

    // The keys restart the pointer loop when a frame appears or disappears or when the fit mode
    // changes.
    val fareModifier = Modifier.pointerInput(kare == null, sigdirDegeri(sigdir)) {
        awaitPointerEventScope {
            while (true) {
                val olay = awaitPointerEvent()
                if (kare == null || o.asama != "kabul" || !o.kontrol) continue
                val konum = olay.changes.firstOrNull()?.position ?: continue
                val alan = boyut.value
                val (genislik, yukseklik) = if (sigdirDegeri(sigdir)) kareBoyutu(kare, alan)
                else kare.width.toFloat() to kare.height.toFloat()
                if (genislik <= 0f || yukseklik <= 0f) continue
                // The frame is centered, so half the blank margin is subtracted before dividing by
                // the frame size. For example, an 800-wide frame in a 1000-wide area puts a
                // pointer at 500 at (500-100)/800 = 0.5. Points in the margin clamp to 0 or 1.
                val x = ((konum.x - (alan.width - genislik) / 2f) / genislik).coerceIn(0f, 1f)
                val y = ((konum.y - (alan.height - yukseklik) / 2f) / yukseklik).coerceIn(0f, 1f)
                when (olay.type) {
                    PointerEventType.Move -> o.gonder(mapOf("t" to "m", "x" to x, "y" to y))
                    PointerEventType.Press -> {
                        // Buttons are numbered 1 for primary, 2 for tertiary and 3 for secondary.
                        sonDugme.value = when {
                            olay.buttons.isSecondaryPressed -> 3
                            olay.buttons.isTertiaryPressed -> 2
                            else -> 1
                        }
                        o.gonder(mapOf("t" to "b", "b" to sonDugme.value, "d" to 1, "x" to x, "y" to y))
                    }
                    PointerEventType.Release ->
                        o.gonder(mapOf("t" to "b", "b" to sonDugme.value, "d" to 0, "x" to x, "y" to y))
                }
            }
        }
    }

    Window(
        onCloseRequest = kapat,
        state = pencere,
        title = "Uzak ekran" + if (o.ad.isNotBlank()) " \u00b7 " + o.ad else "",
        onPreviewKeyEvent = tus@{ e ->
            if (o.asama == "kabul" && o.kontrol && !sohbetteYaziyorMu(sohbetteYaziyor)) {
                val ne = e.nativeKeyEvent as? KeyEvent ?: return@tus false
                if (e.type != KeyEventType.KeyDown && e.type != KeyEventType.KeyUp) return@tus false
                val asagi = e.type == KeyEventType.KeyDown
                val ch = ne.keyChar
                // Printable characters are sent as text, everything else as key codes.
                val yazilir = ch != '\uffff' && ch >= ' ' && ch != '\u007f' && !e.isCtrlPressed && !e.isAltPressed
                // Text is sent only on key down, so releasing a printable key sends nothing.
                if (yazilir) {
                    if (asagi) {
                        o.gonder(mapOf("t" to "y", "s" to ch.toString()))
                    }
                } else if (ne.keyCode != 0) {
                    o.gonder(mapOf("t" to "k", "k" to ne.keyCode, "d" to if (asagi) 1 else 0))
                }
                true
            } else {
                false
            }
        }
    ) {
        // The states are passed as MutableState so the content can change fit mode, chat and area
        // size.
        UzakIcerik(o, pencere, kapat, sigdir, sohbetAcik, kare, fareModifier, simdi, boyut, sohbetteYaziyor)
    }
}

/*
 * Turns a touch point into a pair of 0..1 ratios relative to a frame image, and provides
 * button rows for the remote screen. Small helpers read and write MutableState values. oranSigdir
 * assumes the frame is scaled to fit and centred in the area. oranGercek assumes the point is
 * already in frame pixels.
 */


private fun sohbetteYaziyorOku(sohbetteYaziyor: MutableState<Boolean>) = sohbetteYaziyor.value

private fun sohbetteYaziyorYaz(sohbetteYaziyor: MutableState<Boolean>, deger: Boolean) {
    sohbetteYaziyor.value = deger
}

private fun boyutOku(boyut: MutableState<IntSize>) = boyut.value

private fun boyutYaz(boyut: MutableState<IntSize>, deger: IntSize) {
    boyut.value = deger
}

private fun sonDugmeOku(sonDugme: MutableState<Int>) = sonDugme.value

private fun sonDugmeYaz(sonDugme: MutableState<Int>, deger: Int) {
    sonDugme.value = deger
}

private fun simdiOku(simdi: MutableState<Long>) = simdi.value


/**
 * Ekrandaki noktayı, alana ortalanarak sığdırılmış kareye göre 0..10000
 * aralığında bir orana çevirir. Kare yoksa ya da ölçek sıfırsa null döner.
 */
private fun oranSigdir(kare: ImageBitmap?, boyut: MutableState<IntSize>, px: Float, py: Float): Pair<Float, Float>? {
    val k = kare ?: return null
    // The smaller axis ratio keeps the whole frame visible. For example, a 1000x500 area and a
    // 200x200 frame give a scale of 2.5 and a 500x500 image, with 250 pixels of empty bar on each
    // side.
    val olcek = min(
        boyutOku(boyut).width.toFloat() / k.width,
        boyutOku(boyut).height.toFloat() / k.height
    )
    // A zero-width or zero-height area gives a zero scale, and the dividing by gw and gh below
    // needs it to be non-zero.
    if (olcek <= 0f) return null
    val gw = k.width * olcek
    val gh = k.height * olcek
    val x = (px - (boyutOku(boyut).width - gw) / 2f) / gw
    val y = (py - (boyutOku(boyut).height - gh) / 2f) / gh
    // Points in the empty bars clamp to the nearest edge. In the example above, px 500 gives
    // (500-250)/500 = 0.5.
    return x.coerceIn(0f, 1f) to y.coerceIn(0f, 1f)
}

/** Noktayı karenin kendi piksellerine göre 0..1 aralığında bir orana çevirir. */
private fun oranGercek(kare: ImageBitmap?, px: Float, py: Float): Pair<Float, Float>? {
    val k = kare ?: return null
    // Nothing is scaled here, so a point past the frame's width or height clamps to 1.
    return (px / k.width).coerceIn(0f, 1f) to (py / k.height).coerceIn(0f, 1f)
}

@Composable
private fun RowScope.SerideKapatDugmesi(sohbetAcik: MutableState<Boolean>) {
    // The weighted Spacer pushes the buttons to the end of the row.
    Spacer(Modifier.weight(1f))
    AltinDugme("Kapat") { setUzakSeridiSohbetAcik(sohbetAcik, false) }
}

@Composable
private fun RowScope.IzinPenceresiDugmeleri(kontrol: MutableState<Boolean>, pano: MutableState<Boolean>) {
    Spacer(Modifier.weight(1f))
    // Reject sends false for all three flags, whatever the two states hold.
    CamDugme("Reddet") { UzakAna.karar(false, false, false) }
    AltinDugme("Kabul et", simge = Simge.tik) {
        // Accept sends the current control and clipboard choices.
        UzakAna.karar(true, getUzakIzinPenceresiKontrol(kontrol), getUzakIzinPenceresiPano(pano))
    }
}

/*
 * Renders the body of a remote-access consent prompt from a UzakIstek; the caller owns the two
 * MutableState flags, and the toggles here only flip them, so the caller reads the user's final
 * choices from those same states.
 */


// Content of the remote permission window: the status card with the name and address, the
// warning text and the three permission toggles.
@Composable
private fun UzakIzinPenceresiIcerik(ist: UzakIstek, kontrol: MutableState<Boolean>, pano: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .kart(if (ist.dogrulandi) Renk.yesil else Renk.turuncu, 14.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A blank or whitespace-only name is shown as a fallback label rather than an empty
            // heading.
            Text(ist.ad.ifBlank { "Adı bilinmiyor" }, color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                if (ist.dogrulandi) "✓ Doğrulanmış Ay Pro hesabı" else "Doğrulanmamış (hesapsız bağlanıyor)",
                color = if (ist.dogrulandi) Renk.yesil else Renk.turuncu, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            // With a blank ip the address row is left out entirely.
            if (ist.ip.isNotBlank()) Text("Adres: ${ist.ip}", color = Renk.soluk, fontSize = 12.sp)
        }

        Uyari("Tanımadığınız birine izin vermeyin. Kendini banka, kargo, operatör ya da devlet görevlisi diye tanıtıp bağlanmak isteyenler dolandırıcı olabilir.", Renk.turuncu)

        // Always shown as on, with an empty handler, so tapping it changes nothing.
        Isaret(true, "Ekranımı görsün", "Bağlantı için gerekli") {}
        // Each tap negates the caller's state in place.
        Isaret(kontrol.value, "Fare ve klavyemi kullansın", "Kapalıysa yalnız izler") { kontrol.value = !kontrol.value }
        Isaret(pano.value, "Panoyu paylaşsın", "Kopyalanan yazılar iki bilgisayar arasında geçer") { pano.value = !pano.value }
    }
}

/*
 * These helpers back a remote chat panel and a remote window. They fill a lazy message list, trim
 * or filter typed text into caller-owned MutableState values, report focus changes, and place a
 * right-aligned close button. Every piece of state lives in the caller, so each write triggers
 * recomposition of whatever reads it.
 */


// Helpers for the remote chat panel and for the remote window's code and password fields and its
// close button.

/** Sohbet panelinin varsayılan odak geri çağrısı: odak değişikliği yok sayılır. */
private fun sohbetPaneliBosOdak(odakVar: Boolean) {
}

private fun LazyListScope.sohbetPaneliListe(mesajlar: List<UzakMesaj>) {
    // With no messages a single hint row is emitted, and items below then adds nothing, so the
    // list is never blank.
    if (mesajlar.isEmpty()) {
        item {
            Text(
                "Henüz mesaj yok. Aşağıdaki kutuya yazıp Enter'a basın.",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    items(mesajlar) { mesaj ->
        MesajBalonu(
            mesaj = mesaj,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * Only hasFocus is passed on, which is true when the panel or any child holds focus.
 */
private fun sohbetPaneliOdakOlayi(paneliOdaklandirmak: (Boolean) -> Unit, odakDurumu: FocusState) {
    paneliOdaklandirmak.invoke(odakDurumu.hasFocus)
}

private fun sohbetPaneliYaziDegisti(yazi: MutableState<String>, metin: String) {
    // A longer paste is cut to its first 2000 characters rather than rejected.
    yazi.value = metin.take(2000)
}

private fun sohbetPaneliGonder(gonder: (String) -> Unit, yazi: MutableState<String>) {
    // Blank drafts are neither sent nor cleared; the draft is reset only after gonder returns.
    if (yazi.value.isNotBlank()) {
        gonder.invoke(yazi.value)
        yazi.value = ""
    }
}

@Composable
private fun RowScope.uzakPenceresiKapat(onKapat: () -> Unit) {
    // The weighted Spacer takes all free row width, pushing the button to the row's end.
    Spacer(modifier = Modifier.weight(1f))
    AltinDugme("Kapat") { onKapat.invoke() }
}

private fun uzakPenceresiKodGirisi(kod: MutableState<String>, metin: String) {
    // Yalnız rakamlar alınır, en çok 9 hane.
    val temiz = metin.filter(Char::isDigit).take(9)
    kod.value = temiz
}

private fun uzakPenceresiSifreGirisi(bsifre: MutableState<String>, metin: String) {
    // Baştaki ve sondaki boşluklar atılır; en çok 40 karakter kabul edilir.
    bsifre.value = metin.trim().take(40)
}

private fun uzakPenceresiKodTamam(
    kod: MutableState<String>,
    hata: MutableState<String?>,
    ipucu: String,
) {
    // ipucu is stored as given, without the digit filter, and any earlier error is cleared.
    kod.value = ipucu
    hata.value = null
}

/*
 * Renders the remote-access window body as two tabs chosen by sekme. Tab 0 shares this machine's
 * code and one-time password, and any other value lets the user enter a peer's code and password.
 * All editable state arrives from the caller as MutableState, so the tab, error, busy flag and
 * typed fields survive recomposition and are shared with the connect handler uzakPenceresiBaglan.
 * The sharing tab reads and drives the UzakAna object directly through baslat and durdur. Errors
 * from either tab surface in a single Uyari at the bottom.
 */


/**
 * Uzaktan erişim penceresinin içeriği — iki sekme:
 *  - BAĞLANTI VER: bu bilgisayarın kodu ve tek kullanımlık şifresi gösterilir.
 *  - BAĞLAN: karşı tarafın kodu ve şifresi girilip bağlanılır.
 */
@Composable
private fun ColumnScope.UzakPenceresiIcerigi(
    sekme: MutableState<Int>,
    hata: MutableState<String?>,
    mesgul: MutableState<Boolean>,
    kapsam: CoroutineScope,
    kod: MutableState<String>,
    bsifre: MutableState<String>,
    izleyici: MutableState<UzakIzleyici?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // sekme düğmeleri
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Switching tabs always clears hata, so an error from one tab never carries over to
            // the other.
            Cip("Bağlantı ver", sekme.value == 0, Renk.altin) { sekme.value = 0; hata.value = null }
            Cip("Bağlan", sekme.value == 1, Renk.altin) { sekme.value = 1; hata.value = null }
            // The spinner follows mesgul, which the connect flow sets, and stays beside the tab
            // chips on either tab.
            if (mesgul.value) CircularProgressIndicator(Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
        }

        // Any value other than 0 falls through to the connect branch, so only 0 shows the sharing
        // view.
        when (sekme.value) {
            // ---------------- BAĞLANTI VER: hizmeti aç, kodu göster ----------------
            0 -> {
                // Reading UzakAna.kod once into k lets the null check smart-cast it, and keeps the
                // displayed code and the copied code identical within this composition.
                val k = UzakAna.kod
                if (k == null) {
                    // henüz başlatılmamış — düğmeyle başlat
                    BilgiNotu("Bağlantıyı açınca bu bilgisayarın kodu ve tek kullanımlık bir şifre görünür. Kodu ve şifreyi karşı tarafa söyleyin. Karşı taraf bağlanmak istediğinde size kim olduğu sorulur; siz kabul etmeden hiçbir şey göremez.")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Clears any old error before starting, and the code view appears once
                        // UzakAna.kod becomes non-null.
                        AltinDugme("Bağlantıyı aç", Simge.tik) { hata.value = null; UzakAna.baslat() }
                    }
                } else {
                    // kod + şifre
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Renk.yazi.copy(alpha = 0.045f)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Bu bilgisayarın kodu", color = Renk.soluk, fontSize = 12.sp)
                        Text(kodBicimi(k), color = Renk.altin, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Şifre: ${UzakAna.sifre}", color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Şifre her bağlantıdan sonra kendiliğinden değişir. Kod bu bilgisayar için hep aynıdır.", color = Renk.soluk, fontSize = 12.sp)
                    }

                    // When someone is connected, a blank viewer name is shown as "biri". Otherwise
                    // the hint says the connection stays open after this window closes.
                    val s4 =
                        if (UzakAna.izleyen) { val izleyenAd: CharSequence = UzakAna.izleyenAd; "Şu an ${if (izleyenAd.isBlank()) "biri" else izleyenAd} bağlı." }
                        else "Bağlanacak kişi bekleniyor. Bu pencereyi kapatabilirsiniz, bağlantı açık kalır."
                    BilgiNotu(s4)

                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                        // Any exception from the system clipboard is caught and ignored, so the
                        // button then does nothing visible.
                        CamDugme("Kodu kopyala", Simge.kopya) { try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(StringSelection(k), null) } catch (_: Exception) {} }
                        AltinDugme("Bağlantıyı kapat") { UzakAna.durdur() }
                    }
                }
                // UzakAna's status message is shown in both sharing states, whether or not the
                // service has started.
                UzakAna.durum?.let { Uyari(it) }
            }

            // ---------------- BAĞLAN: kodu ve şifreyi gir, bağlan ----------------
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    Alan("Karşı tarafın kodu", kod.value, { uzakPenceresiKodGirisi(kod, it) }, Modifier.weight(1f), "9 haneli kod")
                    // Pressing Enter in the password field starts the same connect call as the
                    // button.
                    Alan("Şifre", bsifre.value, { uzakPenceresiSifreGirisi(bsifre, it) }, Modifier.weight(1f), onEnter = { uzakPenceresiBaglan(kapsam, mesgul, kod, bsifre, hata, izleyici) })
                    // The button is enabled only while idle, with exactly 9 characters in kod and
                    // at least 4 in bsifre. For example, "123456789" with "4821" enables it, while
                    // an 8-character code or a 3-character password leaves it disabled.
                    val z4 = !mesgul.value && kod.value.length == 9 && bsifre.value.length >= 4
                    AltinDugme("Bağlan", Simge.ileri, enabled = z4) { uzakPenceresiBaglan(kapsam, mesgul, kod, bsifre, hata, izleyici) }
                }
                // Picking an address book entry goes through adresSecildi, which receives kod and
                // hata.
                AdresDefteri { uzakPenceresiKodTamam(kod, hata, it) }
            }
        }

        // One error line serves both tabs and is drawn after the tab content.
        hata.value?.let { Uyari(it) }
    }
}

/*
 * Each helper forwards a captured state holder, watcher or callback together with the event value
 * to its handler, so all the logic lives in those handlers and these functions only reshape
 * arguments.
 */


// Restart and callback helpers for the UzakEkran screen's composables, the address book
// handlers, and the remote screen's disposal, size and chat callbacks.

// Recomposes the remote window with the same arguments.
@Composable
private fun uzakPenceresiLambda22(kapat: () -> Unit) {
    UzakPenceresi(kapat)
}

// Recomposes the address book with the same arguments.
@Composable
private fun adresDefteriLambda6(sec: (String) -> Unit) {
    AdresDefteri(sec)
}

// Names are cut to 40 characters.
private fun adresDefteriLambdaNameInput(yeniAd: MutableState<String>, it: String) {
    // Shorter input passes unchanged; a 45-character name keeps its first 40.
    setAdresDefteriYeniAd(yeniAd, it.take(40))
}

/**
 * Clicking an entry loads its name and code into the two edit states, so the form edits that
 * entry.
 */
private fun adresDefteriLambdaItemClick(
    k: UzakDefter.Kayit,
    yeniAd: MutableState<String>,
    duzenlenen: MutableState<String?>
) {
    setAdresDefteriYeniAd(yeniAd, k.ad)
    setAdresDefteriDuzenlenen(duzenlenen, k.kod)
}

@Composable
private fun adresDefteriLambda8(sec: (String) -> Unit) {
    AdresDefteri(sec)
}

private fun uzakEkraniLambda19(
    o: UzakIzleyici,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    // Compose runs onDispose when the effect leaves composition or its keys change, closing the
    // watcher then.
    return disposableEffect.onDispose {
        o.kapat()
    }
}

// Stores the size in IntSize's packed form: width in the high 32 bits, height in the low 32 bits.
private fun uzakEkraniLambdaSize(boyut: MutableState<IntSize>, it: IntSize) {
    // The mask stops a negative height from sign-extending into the width bits; width 3, height 5
    // packs to 0x0000000300000005.
    uzakEkraniLambda11(boyut, (it.width.toLong() shl 32) or (it.height.toLong() and 0xFFFFFFFFL))
}

private fun uzakEkraniLambda11(boyut: MutableState<IntSize>, paket: Long) =
    boyutYaz(boyut, IntSize((paket shr 32).toInt(), paket.toInt()))

private fun uzakEkraniLambdaTyping(sohbetteYaziyor: MutableState<Boolean>, it: Boolean) {
    sohbetteYaziyorYaz(sohbetteYaziyor, it)
}

/**
 * Chat text goes through untrimmed, with no length cap, unlike names.
 */
private fun uzakEkraniLambdaSend(o: UzakIzleyici, it: String) {
    o.sohbetGonder(it)
}

/*
 * Builds the content of the remote-viewing window: a top bar with the peer's name, status and
 * session controls, and below it a frame area next to an optional chat panel. What the frame area
 * shows depends on the session stage in o.asama, whether a frame has arrived, and the fit flag.
 * The caller owns all display state as MutableState objects: fit mode, chat open, current time,
 * measured size and chat typing focus. Reads and writes here therefore reach those same objects.
 * fareModifier is attached to whichever element shows the frame, so pointer handling follows the
 * chosen display mode.
 */


/**
 * The stages this code checks are "bekliyor", which shows a countdown, and "kabul", which enables
 * the controls and chat. Any other stage falls through to the frame or status text.
 */
@Composable
private fun FrameWindowScope.UzakIcerik(
    o: UzakIzleyici,
    pencere: WindowState,
    kapat: () -> Unit,
    sigdirState: MutableState<Boolean>,
    sohbetAcikState: MutableState<Boolean>,
    kare: ImageBitmap?,
    fareModifier: Modifier,
    simdiState: MutableState<Long>,
    boyutState: MutableState<IntSize>,
    sohbetteYaziyorState: MutableState<Boolean>,
) {
    // Delegated properties write straight back into the caller's state objects, so the chip clicks
    // below change state that the caller also sees. The value simdi is only read, for the
    // countdown.
    var sigdir by sigdirState
    var sohbetAcik by sohbetAcikState
    val simdi by simdiState
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0B0D)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Üst çubuk
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF1B1B20))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // If ad is empty or whitespace, the formatted code from kodBicimi is shown instead of
            // the name.
            Text(
                if (o.ad.isBlank()) kodBicimi(o.kod) else o.ad,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The view-only label appears only once the session is accepted and kontrol is false.
            if (o.asama == "kabul" && !o.kontrol) {
                Text("Yalnız izleme", color = Renk.turuncu, fontSize = 12.sp)
            }
            // The weighted spacer takes up all the free width, which pushes the message, chips and
            // button to the right end of the bar.
            Spacer(Modifier.weight(1f))
            o.mesaj?.let { Text(it, color = Renk.kirmizi, fontSize = 12.sp) }
            // Both size chips derive their selected state from the one flag sigdir, so exactly one
            // of them is highlighted at a time.
            if (o.asama == "kabul") {
                Cip(
                    "Sığdır", sigdir, Renk.altin,
                    tiklandi = { sigdir = true },
                )
                Cip(
                    "Gerçek boyut", !sigdir, Renk.altin,
                    tiklandi = { sigdir = false },
                )
                val tamEkran = pencere.placement == WindowPlacement.Fullscreen
                Cip(
                    "Tam ekran", tamEkran, Renk.altin,
                    tiklandi = {
                        pencere.placement = if (pencere.placement == WindowPlacement.Fullscreen) {
                            WindowPlacement.Maximized
                        } else {
                            WindowPlacement.Fullscreen
                        }
                    },
                )
                // Okunmamış mesaj sayısı, sohbet kapalıyken rozet olarak gösterilir
                Cip(
                    "Sohbet", sohbetAcik, Renk.altin,
                    rozet = if (o.okunmamis > 0 && !sohbetAcik) o.okunmamis else null,
                    tiklandi = { sohbetAcik = !sohbetAcik },
                )
            }
            // The end-connection button is shown in every stage, including while waiting and after
            // the session has ended.
            AltinDugme("Bağlantıyı bitir", tiklandi = { kapat() })
        }

        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
        // weight(1f) gives the frame area all the width that the fixed 320 dp chat panel leaves
        // over.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // The order of the branches matters. The waiting stage is checked first, so the
            // countdown is shown even if a frame exists, and the null check on kare runs before
            // the display mode is used.
            when {
                o.asama == "bekliyor" -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Renk.altin)
                        // Integer division truncates. For example, beklemeBitis minus simdi equal
                        // to 12 700 ms gives 12 seconds. Once the deadline has passed, the
                        // difference is negative and is clamped to 0.
                        val kalan = ((o.beklemeBitis - simdi) / 1000).coerceAtLeast(0)
                        Text(
                            "Karşı tarafın onayı bekleniyor… $kalan sn",
                            color = Color.White,
                            fontSize = 15.sp,
                        )
                    }
                }
                kare == null -> {
                    // When the session has ended, the stored message is shown if there is one,
                    // otherwise a default text. Before that, a placeholder waits for the first
                    // frame.
                    Text(
                        if (o.bitti) o.mesaj ?: "Bağlantı bitti."
                        else "Ekran bekleniyor…",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                }
                sigdir -> {
                    // Here boyutState receives the size of the whole box, not the size of the
                    // drawn image. With ContentScale.Fit and the default center alignment, a
                    // 1920×1080 frame in a 1000×1000 box is drawn at 1000×562.5 with empty bands
                    // above and below.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .onSizeChanged { boyutState.value = it }
                            .then(fareModifier),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            bitmap = kare,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                else -> {
                    // Gerçek boyut — uzak ekran piksel piksel (1:1), kaydırılabilir
                    val density = LocalDensity.current
                    // The vertical and horizontal scroll modifiers are chained, so a frame larger
                    // than the area can be scrolled in both directions.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The pixel size is converted to dp with the current density, so that one
                        // frame pixel covers one screen pixel. At density 2, 1920 px becomes 960
                        // dp, which is drawn as 1920 px again, so FillBounds does no scaling. In
                        // this mode fareModifier is attached to the image itself, and boyutState
                        // is not updated.
                        Image(
                            bitmap = kare,
                            contentDescription = null,
                            modifier = Modifier
                                .size(
                                    width = with(density) { kare.width.toDp() },
                                    height = with(density) { kare.height.toDp() },
                                )
                                .then(fareModifier),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
            }
        }

        // The chat panel is shown only while it is open and the session is accepted, at a fixed
        // width of 320 dp.
        if (sohbetAcik && o.asama == "kabul") {
            val sohbet = o.sohbet
            Box(
                Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .background(Renk.kart)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Focus changes in the panel are written into sohbetteYaziyorState. Sent text is
                // passed to uzakSohbetGonder together with the viewer o.
                SohbetPaneli(
                    liste = sohbet,
                    modifier = Modifier.fillMaxSize(),
                    odakDegisti = { f -> sohbetteYaziyorState.value = f },
                    gonder = { metin -> uzakEkraniLambdaSend(o, metin) },
                )
            }
            }
        }
    }
}

/*
 * Pairs of private accessors read and write single Compose MutableState holders, so callers pass
 * the holder itself and every change goes through .value, which recomposes any readers.
 * uzakPenceresiBaglan is the one routine with logic. It checks the input states and sets the
 * mesgul flag. On an IO coroutine it then calls UzakIzleyici.baglan, records the result in
 * UzakDefter, starts it and publishes it to the izleyici state. mesgul is cleared on every
 * outcome, and a call made while it is set returns at once.
 */


/**
 * Each get/set pair only reads or assigns .value, and the holder stays with whoever created it.
 */
private fun getUzakCipiAcik(acik: MutableState<Boolean>) = acik.value
private fun setUzakCipiAcik(acik: MutableState<Boolean>, value: Boolean) { acik.value = value }

private fun getUzakSeridiSohbetAcik(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun setUzakSeridiSohbetAcik(sohbetAcik: MutableState<Boolean>, value: Boolean) { sohbetAcik.value = value }

private fun getUzakIzinPenceresiKontrol(kontrol: MutableState<Boolean>) = kontrol.value
private fun setUzakIzinPenceresiKontrol(kontrol: MutableState<Boolean>, value: Boolean) { kontrol.value = value }

private fun getUzakIzinPenceresiPano(pano: MutableState<Boolean>) = pano.value
private fun setUzakIzinPenceresiPano(pano: MutableState<Boolean>, value: Boolean) { pano.value = value }

private fun getUzakIzinPenceresiKalan(kalan: MutableState<Long>) = kalan.value
private fun setUzakIzinPenceresiKalan(kalan: MutableState<Long>, value: Long) { kalan.value = value }

private fun getSohbetPaneliYazi(yazi: MutableState<String>) = yazi.value
private fun setSohbetPaneliYazi(yazi: MutableState<String>, value: String) { yazi.value = value }

private fun getUzakPenceresiSekme(sekme: MutableState<Int>) = sekme.value
private fun setUzakPenceresiSekme(sekme: MutableState<Int>, value: Int) { sekme.value = value }

private fun getUzakPenceresiKod(kod: MutableState<String>) = kod.value
private fun setUzakPenceresiKod(kod: MutableState<String>, value: String) { kod.value = value }

private fun getUzakPenceresiBsifre(bsifre: MutableState<String>) = bsifre.value
private fun setUzakPenceresiBsifre(bsifre: MutableState<String>, value: String) { bsifre.value = value }

private fun getUzakPenceresiMesgul(mesgul: MutableState<Boolean>) = mesgul.value
private fun setUzakPenceresiMesgul(mesgul: MutableState<Boolean>, value: Boolean) { mesgul.value = value }

private fun getUzakPenceresiHata(hata: MutableState<String?>) = hata.value
private fun setUzakPenceresiHata(hata: MutableState<String?>, value: String?) { hata.value = value }

private fun getUzakPenceresiIzleyici(izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>) = izleyici.value
private fun setUzakPenceresiIzleyici(izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>, value: dorlelin.uzak.UzakIzleyici?) { izleyici.value = value }

/**
 * Returns no value. When the guard passes, the result shows up later in hata, izleyici and mesgul.
 */
private fun uzakPenceresiBaglan(
    kapsam: CoroutineScope,
    mesgul: MutableState<Boolean>,
    kod: MutableState<String>,
    bsifre: MutableState<String>,
    hata: MutableState<String?>,
    izleyici: MutableState<dorlelin.uzak.UzakIzleyici?>,
) {
    // A set mesgul flag, a kod whose length is not exactly 9 (8 or 10 characters both fail), or a
    // bsifre shorter than 4 makes the call a no-op.
    if (getUzakPenceresiMesgul(mesgul) || getUzakPenceresiKod(kod).length != 9 || getUzakPenceresiBsifre(bsifre).length < 4) return
    // Clearing hata first removes any earlier error message as soon as a new attempt starts.
    setUzakPenceresiHata(hata, null); setUzakPenceresiMesgul(mesgul, true)
    // The work runs on Dispatchers.IO, so the state writes below happen off the caller's thread.
    kapsam.launch(Dispatchers.IO) {
        try {
            // kod and bsifre are read again inside the coroutine, so edits made after the launch
            // are the values used.
            val o = dorlelin.uzak.UzakIzleyici.baglan(getUzakPenceresiKod(kod), getUzakPenceresiBsifre(bsifre))
            dorlelin.uzak.UzakDefter.ekle(getUzakPenceresiKod(kod), o.ad)
            // If baslat throws, the UzakDefter entry is already added, but izleyici and bsifre
            // stay unchanged.
            o.baslat(); setUzakPenceresiIzleyici(izleyici, o); setUzakPenceresiBsifre(bsifre, "")
        } catch (e: Exception) {
            // An exception with a null message falls back to the fixed text.
            setUzakPenceresiHata(hata, e.message ?: "Bağlanılamadı.")
        } finally { setUzakPenceresiMesgul(mesgul, false) }
    }
}

/**
 * Same accessor pattern, here for a nullable String.
 */
private fun getAdresDefteriDuzenlenen(duzenlenen: MutableState<String?>) = duzenlenen.value
private fun setAdresDefteriDuzenlenen(duzenlenen: MutableState<String?>, value: String?) { duzenlenen.value = value }

private fun getAdresDefteriYeniAd(yeniAd: MutableState<String>) = yeniAd.value
private fun setAdresDefteriYeniAd(yeniAd: MutableState<String>, value: String) { yeniAd.value = value }

private fun getUzakEkraniSigdir(sigdir: MutableState<Boolean>) = sigdir.value
private fun setUzakEkraniSigdir(sigdir: MutableState<Boolean>, value: Boolean) { sigdir.value = value }

private fun getUzakEkraniSohbetAcik(sohbetAcik: MutableState<Boolean>) = sohbetAcik.value
private fun setUzakEkraniSohbetAcik(sohbetAcik: MutableState<Boolean>, value: Boolean) { sohbetAcik.value = value }

/** Sekme 1 açıkken 15 saniyede bir: adres defterindeki bilgisayarların çevrimiçi durumu. */
private fun uzakPenceresiGorev() = UzakDefter.durumYenile()

/** Bir sohbet mesajı: bu taraftan gidenler sağda altın, gelenler solda. */
@Composable
private fun MesajBalonu(mesaj: UzakMesaj, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = if (mesaj.ben) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            mesaj.metin,
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(if (mesaj.ben) Renk.altin.copy(alpha = 0.22f) else Renk.yazi.copy(alpha = 0.07f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Renk.yazi, fontSize = 13.sp,
        )
    }
}

/** Bağlantı veren tarafın sohbeti (şeritteki Sohbet penceresi). */
@Composable
private fun UzakSohbetMetin() {
    LaunchedEffect(UzakAna.sohbet.size) { UzakAna.okunmamis = 0 }
    SohbetPaneli(UzakAna.sohbet, Modifier.fillMaxWidth().height(360.dp)) { UzakAna.sohbetGonder(it) }
}
