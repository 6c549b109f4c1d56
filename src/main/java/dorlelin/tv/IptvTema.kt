/*
 * Provides a dark TV look and a set of small Compose building blocks on top of it: buttons, chips,
 * badges, a search box, a progress bar, a mouse-driven slider and menu rows. TvTema installs a
 * Material color scheme built from TvRenk and a default content color, and the other composables
 * draw inside it. Most controls keep their own remembered MutableInteractionSource and turn hover
 * into state. They then pick background and content colors with `when` chains in which the first
 * matching case wins, so disabled and selected states override hover. TvAramaKutusu is assembled
 * from TvIkon and TvSimgeDugme, which wraps itself in the TvIpucu hover tooltip.
 */
package dorlelin.tv

import dorlelin.TR
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Televizyon arayüzünün koyu renk şeması; tüm renkler [TvRenk]'ten gelir. */
private val TV_SEMA = darkColorScheme(
    primary = TvRenk.VURGU,
    onPrimary = Color.White,
    primaryContainer = TvRenk.VURGU_ZEMIN,
    onPrimaryContainer = Color.White,
    secondary = TvRenk.VURGU_ACIK,
    onSecondary = Color.Black,
    secondaryContainer = TvRenk.VURGU_ZEMIN,
    onSecondaryContainer = Color.White,
    background = TvRenk.ARKA,
    onBackground = TvRenk.YAZI,
    surface = TvRenk.PANEL,
    onSurface = TvRenk.YAZI,
    surfaceVariant = TvRenk.KART,
    onSurfaceVariant = TvRenk.SOLUK,
    error = TvRenk.CANLI,
    onError = Color.White,
    outline = TvRenk.CIZGI,
    outlineVariant = TvRenk.CIZGI,
    surfaceContainer = TvRenk.KART,
    surfaceContainerHigh = TvRenk.KART2,
    surfaceContainerHighest = TvRenk.UZERINDE,
    surfaceContainerLow = TvRenk.PANEL,
    surfaceContainerLowest = TvRenk.ARKA,
)

/**
 * Replaces only the color scheme: typography and shapes are read from the enclosing MaterialTheme
 * and passed through unchanged. TvRenk.YAZI is then provided as LocalContentColor, so Text and
 * TvIkon calls inside icerik that give no color of their own use it.
 */
@Composable
fun TvTema(icerik: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TV_SEMA, typography = MaterialTheme.typography, shapes = MaterialTheme.shapes) {
        CompositionLocalProvider(LocalContentColor provides TvRenk.YAZI) { icerik() }
    }
}

/** 24×24 görünümlü, siyah dolgulu SVG yolundan simge üretir. */
private fun simge(ad: String, yol: String): ImageVector =
    ImageVector.Builder(ad, 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = addPathNodes(yol), fill = SolidColor(Color.Black))
        .build()

/** Arayüzün simgeleri: her biri tek, düz bir şekil (yer tutucu çizimler). */
object TvSimge {
    val ara = simge("ara", "M9 2a7 7 0 1 1 0 14a7 7 0 1 1 0-14z M13.5 15l1.5-1.5 7 7-1.5 1.5z")
    val arsiv = simge("arsiv", "M3 4h18v5H3z M5 10h14v10H5z")
    val canliTv = simge("canliTv", "M2 7h20v13H2z M7 2.5l1-1 4 4.5-1 1z M16 1.5l1 1-4 4.5-1-1z")
    val gizle = simge("gizle", "M2 10.5h20v3H2z")
    val kapat = simge("kapat", "M5 6.5L6.5 5 12 10.5 17.5 5 19 6.5 13.5 12 19 17.5 17.5 19 12 13.5 6.5 19 5 17.5 10.5 12z")
    val kilit = simge("kilit", "M5 10h14v11H5z M7 10V7a5 5 0 0 1 10 0v3h-2.5V7a2.5 2.5 0 0 0-5 0v3z")
    val tamam = simge("tamam", "M3.5 12.5L5 11l4.5 4.5L19 6l1.5 1.5L9.5 18.5z")
    val yildiz = simge("yildiz", "M12 2l3 7h7l-5.5 4.5 2 7.5-6.5-4.5-6.5 4.5 2-7.5L2 9h7z")
    val zil = simge("zil", "M12 2a6 6 0 0 1 6 6v6l2 3H4l2-3V8a6 6 0 0 1 6-6z M9.5 18h5a2.5 2.5 0 0 1-5 0z")
}

/** Süs simgesi; erişilebilir adı yoktur. */
@Composable
fun TvIkon(simge: ImageVector, renk: Color = LocalContentColor.current, boyut: Dp = 20.dp, modifier: Modifier = Modifier) {
    // Size is appended after the caller's modifier, and an outer size constraint wins in Compose,
    // so a size the caller already set takes precedence over boyut.
    Icon(imageVector = simge, contentDescription = null, modifier = modifier.size(boyut), tint = renk)
}

/** Fare imlecinde 450 ms gecikmeyle açılan ipucu balonu; ipucu boşsa içerik doğrudan çizilir. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvIpucu(ipucu: String, icerik: @Composable () -> Unit) {
    // isBlank means a hint made only of spaces also skips the tooltip, and the content is drawn
    // with no wrapper.
    if (ipucu.isBlank()) {
        icerik()
        return
    }
    // TooltipArea is the Compose Desktop hover tooltip: it opens after delayMillis of hovering and
    // is placed relative to the cursor, here 18 dp below it.
    TooltipArea(
        tooltip = {
            Text(
                text = ipucu,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xF0222A3B))
                    .border(1.dp, TvRenk.CIZGI, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = TvRenk.YAZI,
                fontSize = 12.sp,
            )
        },
        delayMillis = 450,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(0.dp, 18.dp),
        ),
        content = { icerik() },
    )
}

/**
 * Yuvarlak simge düğmesi. `aktif` uygulanmış durumu, `dolu` vurgu zeminli birincil eylemi gösterir.
 * `renk` verilirse etkin ve dolu olmayan düğmede simge rengini belirler.
 */
@Composable
fun TvSimgeDugme(
    simge: ImageVector,
    ipucu: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    aktif: Boolean = false,
    renk: Color? = null,
    boyut: Dp = 38.dp,
    simgeBoyut: Dp = 20.dp,
    /** Vurgu zemini ve beyaz simge. */
    dolu: Boolean = false,
    tikla: () -> Unit,
) {
    // One remembered source is shared by hoverable and collectIsHoveredAsState, so hover reported
    // by the modifier drives the colors below and survives recomposition.
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde by kaynak.collectIsHoveredAsState()

    // Changes of target color are animated rather than switched. dolu outranks aktif, and hover
    // lightens only enabled buttons. For example, dolu=true, aktif=true, enabled=false gives plain
    // VURGU with no hover change.
    val arka by animateColorAsState(
        when {
            dolu -> if (uzerinde && enabled) TvRenk.VURGU_ACIK else TvRenk.VURGU
            aktif -> TvRenk.VURGU_ZEMIN
            uzerinde && enabled -> TvRenk.UZERINDE
            else -> Color.Transparent
        }
    )
    // `when` ilk eşleşmede döner: devre dışı ve dolu durumları verilen rengi ezer.
    val simgeRenk = when {
        !enabled -> TvRenk.SONUK
        dolu -> Color.White
        renk != null -> renk
        aktif -> TvRenk.VURGU_ACIK
        uzerinde -> TvRenk.YAZI
        else -> TvRenk.SOLUK
    }

    // With the default empty ipucu, TvIpucu draws the box directly, without a tooltip.
    TvIpucu(ipucu) {
        // clip comes before background, so the fill is circular. clickable with enabled=false
        // ignores clicks, but hoverable still tracks hover, which only affects the icon color
        // here.
        Box(
            modifier = modifier
                .size(boyut)
                .clip(CircleShape)
                .background(arka)
                .hoverable(kaynak)
                .clickable(enabled = enabled, onClick = tikla),
            contentAlignment = Alignment.Center,
        ) {
            TvIkon(simge, simgeRenk, simgeBoyut)
        }
    }
}

/** Hap biçimli metin düğmesi; `birincil` vurgu zeminiyle, `kucuk` daha dar dolguyla çizilir. */
@Composable
fun TvDugme(
    metin: String,
    modifier: Modifier = Modifier,
    simge: ImageVector? = null,
    birincil: Boolean = false,
    enabled: Boolean = true,
    renk: Color? = null,
    kucuk: Boolean = false,
    tikla: () -> Unit,
) {
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde by kaynak.collectIsHoveredAsState()

    // Unlike TvSimgeDugme, colors switch at once with no animation. A disabled button ignores both
    // birincil and hover and always gets KART.
    val arka = when {
        !enabled -> TvRenk.KART
        birincil -> if (uzerinde) TvRenk.VURGU_ACIK else TvRenk.VURGU
        uzerinde -> TvRenk.UZERINDE
        else -> TvRenk.KART2
    }
    // renk applies only to enabled, non-primary buttons. A primary button always has white text.
    val yazi = when {
        !enabled -> TvRenk.SONUK
        birincil -> Color.White
        renk != null -> renk
        else -> TvRenk.YAZI
    }

    // RoundedCornerShape(50) is a 50 percent corner, which gives pill ends at any height. Padding
    // comes after clickable, so the padded area is part of the click target.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(arka)
            .hoverable(kaynak)
            .clickable(enabled = enabled, onClick = tikla)
            .padding(horizontal = if (kucuk) 10.dp else 16.dp, vertical = if (kucuk) 5.dp else 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (simge != null) {
            // The icon uses the same color as the text, so disabled and primary states recolor
            // both together.
            TvIkon(simge, yazi, if (kucuk) 15.dp else 18.dp)
        }
        Text(
            text = metin,
            color = yazi,
            fontSize = if (kucuk) 12.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Hap biçimli, seçilebilir etiket. */
@Composable
fun TvCip(metin: String, secili: Boolean, modifier: Modifier = Modifier, tikla: () -> Unit) {
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde by kaynak.collectIsHoveredAsState()
    // There is no enabled flag, so the chip is always clickable. A selected chip keeps the accent
    // background and white bold text regardless of hover.
    Text(
        text = metin,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(
                when {
                    secili -> TvRenk.VURGU
                    uzerinde -> TvRenk.UZERINDE
                    else -> TvRenk.KART
                }
            )
            .hoverable(kaynak)
            .clickable(onClick = tikla)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = when {
            secili -> Color.White
            uzerinde -> TvRenk.YAZI
            else -> TvRenk.SOLUK
        },
        fontSize = 12.sp,
        fontWeight = if (secili) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * A static label with no click or hover handling. buyuk enlarges only the padding and the font
 * size.
 */
@Composable
fun TvRozet(metin: String, arka: Color = TvRenk.KART2, yazi: Color = TvRenk.SOLUK, modifier: Modifier = Modifier, buyuk: Boolean = false) {
    Text(
        text = metin,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(arka)
            .padding(horizontal = if (buyuk) 7.dp else 5.dp, vertical = if (buyuk) 2.dp else 1.dp),
        color = yazi,
        fontSize = if (buyuk) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/**
 * Hap biçimli arama kutusu. Odak [odak] ile ebeveynden verilebilir;
 * Enter veya Ara tuşu [enter]'i çağırır.
 */
@Composable
fun TvAramaKutusu(
    deger: String,
    degis: (String) -> Unit,
    ipucu: String,
    modifier: Modifier = Modifier,
    odak: FocusRequester? = null,
    odakDegisti: (Boolean) -> Unit = {},
    enter: (() -> Unit)? = null,
) {
    // Focus is kept locally, updated from onFocusChanged, and drives the background, the accent
    // border and the search icon color.
    var odakta by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(50))
            .background(if (odakta) TvRenk.KART2 else TvRenk.KART)
            .border(1.dp, if (odakta) TvRenk.VURGU else Color.Transparent, RoundedCornerShape(50))
            .padding(start = 14.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvIkon(TvSimge.ara, if (odakta) TvRenk.VURGU_ACIK else TvRenk.SOLUK, 18.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) makes the text area take all space between the leading icon and the trailing
        // clear button or spacer.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits in the same Box as the field, under it, and shows only while
            // deger is empty. Typing hides it as soon as the parent passes back a non-empty value.
            if (deger.isEmpty()) {
                Text(ipucu, color = TvRenk.SONUK, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The field is controlled: it always shows deger, so degis must feed the new text back
            // into the caller's state, or typed characters will not appear. A focus requester is
            // attached only when odak is given, and odakDegisti is told about every focus change.
            BasicTextField(
                value = deger,
                onValueChange = degis,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (odak != null) Modifier.focusRequester(odak) else Modifier)
                    .onFocusChanged { odakta = it.isFocused; odakDegisti(it.isFocused) },
                textStyle = TextStyle(color = TvRenk.YAZI, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(TvRenk.VURGU),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onDone = { enter?.invoke() }, onSearch = { enter?.invoke() }),
            )
        }
        // Doluyken temizle düğmesi, boşken küçük bir boşluk gösterilir.
        if (deger.isNotEmpty()) {
            // Clearing goes through degis("") just like typing, so the caller's state stays the
            // only source of the text.
            TvSimgeDugme(
                simge = TvSimge.kapat, ipucu = "Temizle", boyut = 30.dp, simgeBoyut = 16.dp,
                tikla = { degis("") },
            )
        } else {
            Spacer(Modifier.width(8.dp))
        }
    }
}

/**
 * A read-only bar. oran is clamped before use, so 1.4 draws a full bar and -0.2 draws an empty
 * one.
 */
@Composable
fun TvIlerleme(oran: Float, modifier: Modifier = Modifier, renk: Color = TvRenk.VURGU, zemin: Color = TvRenk.CIZGI, kalinlik: Dp = 3.dp) {
    Box(
        modifier
            .height(kalinlik)
            .clip(RoundedCornerShape(50))
            .background(zemin),
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(oran.coerceIn(0f, 1f))
                .clip(RoundedCornerShape(50))
                .background(renk)
        )
    }
}

/**
 * Fareyle kullanılan yatay sürgü. Dokunma ve sürükleme yatay konumu 0..1 oranına çevirip
 * [degisiyor]'a verir; dokunma sonrası ve sürükleme bitince [bitti] bir kez çağrılır.
 */
@Composable
fun TvSurgu(
    oran: Float,
    degisiyor: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    renk: Color = TvRenk.VURGU,
    bitti: () -> Unit = {},
) {
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde by kaynak.collectIsHoveredAsState()
    // True only between a drag start accepted while enabled and its end or cancel. It widens the
    // track and shows the handle.
    var surukleniyor by remember { mutableStateOf(false) }
    // Jest döngüleri yeniden başlamadan en güncel değerleri okusun diye.
    val degis by rememberUpdatedState(degisiyor)
    val son by rememberUpdatedState(bitti)
    val acik by rememberUpdatedState(enabled)

    BoxWithConstraints(
        modifier
            .height(18.dp)
            .hoverable(kaynak)
            .pointerInput(Unit) {
                // A tap maps its x position to a ratio of the width. On a 200 px wide slider, a
                // tap at x=50 gives 0.25. Positions outside are clamped to 0..1, and bitti follows
                // right after the single degisiyor call.
                detectTapGestures(onTap = { p ->
                    if (acik) {
                        degis((p.x / size.width).coerceIn(0f, 1f))
                        son()
                    }
                })
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { p ->
                        if (acik) {
                            // A drag is tracked only if it starts while enabled. The end and
                            // cancel handlers check surukleniyor instead of acik, so a drag that
                            // started counts as finished and calls bitti once, even if the slider
                            // was disabled mid-drag.
                            surukleniyor = true
                            degis((p.x / size.width).coerceIn(0f, 1f))
                        }
                    },
                    onDragEnd = {
                        if (surukleniyor) {
                            surukleniyor = false
                            son()
                        }
                    },
                    onDragCancel = {
                        if (surukleniyor) {
                            surukleniyor = false
                            son()
                        }
                    },
                    onHorizontalDrag = { ch, _ ->
                        if (acik) {
                            // The absolute pointer position is used rather than the drag delta, so
                            // the value follows the pointer directly. Moving past either edge
                            // holds at 0 or 1.
                            degis((ch.position.x / size.width).coerceIn(0f, 1f))
                        }
                    },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The clamped value drives both the filled width and the handle position, so out-of-range
        // input cannot overdraw the track.
        val o = oran.coerceIn(0f, 1f)
        val etkin = (uzerinde || surukleniyor) && enabled
        // The track thickens from 4 to 6 dp while hovered or dragged, but only when enabled.
        val k = if (etkin) 6.dp else 4.dp
        Box(
            Modifier
                .fillMaxWidth()
                .height(k)
                .clip(RoundedCornerShape(50))
                .background(TvRenk.CIZGI)
        )
        // Drawn after the background track, so it sits on top. A disabled slider shows its fill in
        // the dim SONUK color instead of renk.
        Box(
            Modifier
                .fillMaxWidth(o)
                .height(k)
                .clip(RoundedCornerShape(50))
                .background(if (enabled) renk else TvRenk.SONUK)
        )
        // Tutamaç yalnız üzerindeyken ya da sürüklenirken çizilir.
        if (etkin) {
            // Subtracting 7 dp, half the 14 dp handle, centers the handle on the end of the fill.
            // With maxWidth 300 dp and o=0.5, the offset is 143 dp and the handle is centered at
            // 150 dp. The clamp at 0 keeps it from sliding left of the track near o=0.
            Box(
                Modifier
                    .offset(x = (maxWidth * o - 7.dp).coerceAtLeast(0.dp))
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}

@Composable
fun TvMenuBaslik(metin: String) {
    // A non-clickable section heading for menus: upper-cased with TR, small, bold, dim and
    // letter-spaced.
    Text(
        text = metin.uppercase(TR),
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 3.dp),
        color = TvRenk.SONUK,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
}

/** Açılır menü satırı; seçiliyse onay simgesi, değilse varsa kendi simgesi gösterilir. */
@Composable
fun TvMenuSatiri(metin: String, simge: ImageVector? = null, secili: Boolean = false, renk: Color = TvRenk.YAZI, enabled: Boolean = true, tikla: () -> Unit) {
    // enabled is passed to DropdownMenuItem as well, so a disabled row ignores clicks and does not
    // only look dim.
    DropdownMenuItem(
        text = { Text(metin, color = if (enabled) renk else TvRenk.SONUK, fontSize = 14.sp) },
        onClick = tikla,
        leadingIcon = {
            when {
                // A selected row always shows the check mark, even if it has its own simge. A row
                // with neither gets an 18 dp spacer so its text lines up with rows that have
                // icons.
                secili -> TvIkon(TvSimge.tamam, TvRenk.VURGU_ACIK, 18.dp)
                // When the text uses the default YAZI color, the icon uses the dimmer SOLUK. A
                // custom renk colors the text and the icon alike, and a disabled row dims both to
                // SONUK.
                simge != null -> TvIkon(simge, if (!enabled) TvRenk.SONUK else if (renk == TvRenk.YAZI) TvRenk.SOLUK else renk, 18.dp)
                else -> Spacer(Modifier.size(18.dp))
            }
        },
        enabled = enabled,
    )
}

/** Yuvarlatılmış kart zemini. */
fun Modifier.tvKart(renk: Color = TvRenk.KART, kose: Dp = 12.dp): Modifier =
    clip(RoundedCornerShape(kose)).background(renk)
