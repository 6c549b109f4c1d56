/*
 * Screens get their styling from Modifier extensions and one composable. zemin paints the
 * Renk.zemin fill and, only in dark mode, three soft radial glows. kart clips to a rounded shape,
 * fills it, may add an accent glow in dark mode, and then draws a border. altinFirca picks a
 * two-stop gradient by theme and the uzerinde flag. SimgeKutusu draws a shadowed gradient tile
 * with a centred white icon. Every function reads Tema.koyu when it is called, so the result
 * follows the theme at that moment.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.PopupProperties
import dorlelin.TR
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/* --- Arka plan ---------------------------------------------------- */

fun Modifier.zemin(vurgu: Color = Renk.mor): Modifier = this
    .background(Renk.zemin)
    .drawBehind {
        // In light mode only the flat Renk.zemin fill shows; the glows exist only when Tema.koyu
        // is true.
        if (Tema.koyu) {
            // All glow radii scale from the shorter side, so a 400 by 800 area gives radii of 240,
            // 220 and 200.
            val kisa = size.minDimension
            // Each glow fades from a translucent colour at its centre to transparent at its
            // radius, so overlapping glows blend softly.
            drawRect(Brush.radialGradient(
                listOf(vurgu.copy(alpha = 0.30f), Color.Transparent),
                center = Offset(size.width * 0.14f, size.height * 0.04f),
                radius = kisa * 0.6f,
            ))
            drawRect(Brush.radialGradient(
                listOf(Color(0xFFFF4D8D).copy(alpha = 0.12f), Color.Transparent),
                center = Offset(size.width * 0.95f, size.height * 0.88f),
                radius = kisa * 0.55f,
            ))
            drawRect(Brush.radialGradient(
                listOf(Color(0xFF22D3EE).copy(alpha = 0.08f), Color.Transparent),
                center = Offset(size.width * 0.96f, size.height * 0.18f),
                radius = kisa * 0.5f,
            ))
        }
    }

fun Modifier.kart(vurgu: Color? = null, kose: Dp = 20.dp, radius: Dp? = null): Modifier {
    val kose = radius ?: kose
    // The same shape feeds both clip and border, so the outline follows the clipped corners
    // exactly.
    val sekil = RoundedCornerShape(kose)
    // Clipping first keeps the fill and glow inside the rounded corners, and the border comes last
    // so it is drawn over them.
    return this
        .clip(sekil)
        .background(
            if (Tema.koyu)
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.055f), Color.White.copy(alpha = 0.025f)),
                )
            else
                SolidColor(Color(0xFFFFFFFF)),
        )
        .let { dis ->
            // Koyu modda vurgu rengi kartın arkasına hafif bir ışıltı olarak çizilir.
            if (vurgu != null && Tema.koyu)
                // The centre lies above the card, so only the lower rim of the glow is visible; a
                // 300 by 100 card gets centre (264, -25) and radius 225.
                dis.drawBehind {
                    drawRect(
                        Brush.radialGradient(
                            listOf(vurgu.copy(alpha = 0.16f), Color.Transparent),
                            center = Offset(size.width * 0.88f, -size.height * 0.25f),
                            radius = size.maxDimension * 0.75f,
                        ),
                    )
                }
            else dis
        }
        .border(
            1.dp,
            if (Tema.koyu) Color.White.copy(alpha = 0.085f) else Renk.cizgi,
            sekil,
        )
}

/** kart'ı değiştirici ilk argümanda verilerek çağıranlar için. */
fun kart(modifier: Modifier, vurgu: Color? = null, kose: Dp = 20.dp): Modifier = modifier.kart(vurgu, kose, radius = null)

/* --- Vurgular ----------------------------------------------------- */

/**
 * Altın fırçası; koyu modda daha açık, açık modda daha koyu tonlar döner.
 */
fun altinFirca(uzerinde: Boolean = false): Brush = Brush.linearGradient(
    if (Tema.koyu)
        listOf(
            if (uzerinde) Color(0xFFFFE2A6) else Color(0xFFF6D38A),
            Color(0xFFD99A3A),
        )
    else
        // Açık modda iki ton da daha koyu.
        listOf(
            if (uzerinde) Color(0xFFC98A2B) else Color(0xFFB7791F),
            Color(0xFF975A16),
        ),
)

@Composable
fun SimgeKutusu(
    simge: ImageVector,
    renk: Color,
    boyut: Dp = 48.dp,
    renk2: Color? = null,
) {
    // The corner radius is 30% of the tile size, so a 48dp tile gets 14.4dp corners.
    val sekil = RoundedCornerShape(boyut * 0.3f)
    // The shadow is tinted with renk and applied before clip, so it is not cut away. The fill runs
    // from renk lightened 10% toward white to renk2, or to renk darkened 22% toward black when
    // renk2 is null.
    Box(
        Modifier
            .size(boyut)
            .shadow(10.dp, sekil, ambientColor = renk, spotColor = renk)
            .clip(sekil)
            .background(
                Brush.linearGradient(
                    listOf(lerp(renk, Color.White, 0.1f), renk2 ?: lerp(renk, Color.Black, 0.22f)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is always white and half the tile size, 24dp in a 48dp tile, with no content
        // description.
        Icon(simge, null, Modifier.size(boyut * 0.5f), Color.White)
    }
}


/*
 * Small stateless Compose pieces for the design layer: a gold gradient brush, a rounded-square
 * initials avatar, a pill-shaped tag, a round dot and a thin divider. Colors come from Renk, and
 * Tema.koyu switches the light and dark tints. Avatar falls back to altinFirca when no colors are
 * given, so both share the gold palette.
 */

@Composable
fun Avatar(basHarf: String = "", boyut: Dp = 44.dp, renkler: List<Color>? = null, soluk: Boolean = false,
           basHarfler: String? = null, devredisi: Boolean? = null) {
    val basHarf = basHarfler ?: basHarf; val soluk = devredisi ?: soluk
    // Corner radius grows with size: the default 44.dp gives 13.2.dp corners.
    val sekil = RoundedCornerShape(boyut * 0.30f)
    val altinMi = renkler == null
    Box(
        modifier = Modifier
            .size(boyut)
            .clip(sekil)
            .background(
                when {
                    soluk -> SolidColor(Renk.yuzeyGuclu)
                    altinMi -> altinFirca()
                    else -> Brush.linearGradient(renkler)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Font size is 36% of the box side, so 44.dp gives 15.84.sp.
        Text(
            text = basHarf,
            color = when {
                soluk -> Renk.soluk
                altinMi -> Renk.altinUstu
                else -> Color.White
            },
            fontSize = (boyut.value * 0.36f).sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

@Composable
fun Rozet(metin: String, renk: Color, modifier: Modifier = Modifier) {
    // Dark theme moves the text 45% toward white and light theme 15% toward black, keeping it
    // readable on the tint of the same hue.
    val yazi = if (Tema.koyu) lerp(renk, Color.White, 0.45f) else lerp(renk, Color.Black, 0.15f)
    Text(
        text = metin,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(renk.copy(alpha = if (Tema.koyu) 0.20f else 0.14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = yazi,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

/** Sayı rozeti; ör. yan çubukta bekleyen iş sayısı. */
@Composable
fun Rozet(sayi: Int, renk: Color, modifier: Modifier = Modifier) = Rozet(sayi.toString(), renk, modifier)

@Composable
fun Nokta(renk: Color, boyut: Dp = 8.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(boyut)
            .clip(CircleShape)
            .background(renk)
    )
}

/** İnce ayırıcı çizgi. */
/** Konumu değiştiriciyle verilen nokta. */
@Composable
fun Nokta(renk: Color, modifier: Modifier, boyut: Dp = 8.dp) = Nokta(renk, boyut, modifier)

@Composable
fun Ayirac(atlaSoldan: Dp = 0.dp) {
    // fillMaxWidth fixes the width, so the zero width in size is coerced to full width and only
    // the 0.5.dp height takes effect; the padding before them indents the line from the start.
    Box(
        modifier = Modifier
            .padding(start = atlaSoldan)
            .fillMaxWidth()
            .size(width = 0.dp, height = 0.5.dp)
            .clip(RoundedCornerShape(0.5f))
            .background(Renk.ayrac)
    )
}


/*
 * Renders a reusable Compose button whose hover state, tracked through one remembered interaction
 * source, picks the gradient from altinFirca, while the etkin flag controls colours, click
 * handling and the text colour used by every child.
 */

// Gold button with a hover-aware background, an optional icon and an optional key hint.
// When disabled it uses a plain surface colour and ignores clicks.
@Composable
fun AltinDugme(
    metin: String = "",
    simge: ImageVector? = null,
    tus: String? = null,
    modifier: Modifier = Modifier,
    etkin: Boolean = true,
    // Çağıranların aynı parametrelere verdiği öteki adlar.
    enabled: Boolean = true, acik: Boolean = true, etiket: String? = null,
    onClick: (() -> Unit)? = null, bas: (() -> Unit)? = null, tiklandi: (() -> Unit)? = null,
    tikla: () -> Unit = {},
) {
    val metin = etiket ?: metin; val etkin = etkin && enabled && acik; val tikla = onClick ?: bas ?: tiklandi ?: tikla
    // Remembered so the same source survives recomposition; a fresh one each time would lose the
    // tracked hover state.
    val source = remember { MutableInteractionSource() }
    // hoverable is attached even when disabled, so this still updates then, but the disabled
    // background ignores it.
    val uzerinde by source.collectIsHoveredAsState()
    val yazi = Renk.altinUstu
    // Modifier order matters: clip comes before background so the fill takes the rounded shape,
    // and padding comes last so the clickable and tinted area includes it.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (etkin) altinFirca(uzerinde) else SolidColor(Renk.yuzeyGuclu)
            )
            .hoverable(source)
            .then(if (etkin) Modifier.clickable(onClick = tikla) else Modifier)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Computed once and shared by the icon, label and key hint so they always match.
        val y = if (etkin) yazi else Renk.soluk
        simge?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(18.dp), tint = y)
        }
        // maxLines = 1 keeps the label on a single line.
        Text(
            metin, color = y, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1
        )
        tus?.let {
            // Both alphas come from y, so a disabled button shows the hint in Renk.soluk at 0.7
            // and its border at 0.3.
            Text(
                it,
                color = y.copy(alpha = .7f),
                fontSize = 10.sp,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .border(1.dp, y.copy(alpha = .3f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }
    }
}


/*
 * Draws a rounded, bordered, clickable button whose fill tracks pointer hover, taking dark-mode
 * and colour choices from the shared Tema and Renk values.
 */

// Button whose background gets stronger on hover; an optional icon precedes the text.
@Composable
fun CamDugme(
    metin: String,
    simge: ImageVector? = null,
    modifier: Modifier = Modifier,
    // Çağıranların aynı parametrelere verdiği öteki adlar.
    icon: ImageVector? = null, onClick: (() -> Unit)? = null, bas: (() -> Unit)? = null,
    tikla: () -> Unit = {}
) {
    val simge = simge ?: icon; val tikla = onClick ?: bas ?: tikla
    // The source is remembered so hover state survives recomposition; hoverable below feeds it.
    val kaynak = remember { MutableInteractionSource() }
    val uzerinde = kaynak.collectIsHoveredAsState()
    // Fill is the text colour at low alpha, so hovering doubles it from 0.055 to 0.11.
    val arkaPlan = if (uzerinde.value) 0.11f else 0.055f
    val kenar = if (Tema.koyu) Color.White.copy(alpha = 0.10f) else Renk.cizgi
    // Order matters: clip comes before background and clickable so fill and ripple stay rounded,
    // and padding comes last so the padded area is clickable.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Renk.yazi.copy(alpha = arkaPlan))
            .border(1.dp, kenar, RoundedCornerShape(14.dp))
            .hoverable(kaynak)
            .clickable(onClick = tikla)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so the text beside it names the button.
        if (simge != null) Icon(simge, null, Modifier.size(17.dp), tint = Renk.yazi.copy(alpha = 0.85f))
        // With maxLines = 1, longer labels are cut rather than wrapped.
        Text(metin, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}


/*
 * Builds a rounded, 44 dp tall button row whose background is a two-stop linear gradient from r1
 * to r2 when enabled, or a flat Renk.cizgi fill when disabled. Hover state from one interaction
 * source both brightens the gradient's first stop and, in dark theme, raises the r1-tinted shadow.
 */

// Draws a gradient, hover-aware button with an optional icon and a label.
@Composable
fun DegradeDugme(
    metin: String,
    simge: ImageVector?,
    r1: Color,
    r2: Color,
    etkin: Boolean = true,
    modifier: Modifier = Modifier,
    tikla: () -> Unit
) {
    // Hover takibi: üzerine gelince fırça hafifçe açılır.
    val kaynak = remember { MutableInteractionSource() }
    // The hoverable modifier further down reports into this same source, and without it this would
    // never turn true.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // One shape is shared by the shadow and the clip, so the glow outline matches the rounded
    // background.
    val sekil = RoundedCornerShape(12.dp)

    // Modifier order matters here. The shadow comes before the clip so it can fall outside the
    // clipped bounds. The clip comes before the background so the gradient gets rounded corners.
    // Padding comes last, so it insets only the content and not the fill or click area. On hover,
    // r1 moves 12% toward white, so a pure black r1 starts at about 0.12 per channel.
    Row(
        modifier
            .height(44.dp)
            // Koyu temada renkli dış gölge = "parlama" etkisi.
            .then(
                if (etkin && Tema.koyu)
                    Modifier.shadow(
                        elevation = if (uzerinde) 12.dp else 6.dp,
                        shape = sekil,
                        ambientColor = r1,
                        spotColor = r1
                    )
                else Modifier
            )
            // Arka planı ve içeriği yuvarlak köşelere kırp.
            .clip(sekil)
            .background(
                if (etkin)
                    Brush.linearGradient(
                        listOf(
                            if (uzerinde) lerp(r1, Color.White, 0.12f)
                            else r1,
                            r2
                        )
                    )
                else SolidColor(Renk.cizgi)
            )
            .hoverable(kaynak)
            .then(if (etkin) Modifier.clickable { tikla() } else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A single content color serves both the icon and the label: white on the gradient, or
        // Renk.soluk on the disabled fill.
        val icerik = if (etkin) Color.White else Renk.soluk
        // The icon has no content description, so the text label carries the meaning. The 7 dp gap
        // is placed only between children that are present.
        if (simge != null) Icon(simge, null, Modifier.size(18.dp), tint = icerik)
        // The one-line limit keeps the label inside the fixed 44 dp height, so longer text is cut
        // off rather than wrapping.
        Text(
            metin,
            color = icerik,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}


/*
 * Draws a small rounded icon button that runs a callback on click and brightens its background
 * while the pointer hovers over it.
 */

/** Üzerine gelince görünür tepkisi olan küçük simge düğmesi. */
@Composable
fun SimgeDugme(simge: ImageVector, aciklama: String, boyut: Dp = 38.dp, renk: Color = Renk.soluk,
               size: Dp? = null, onClick: (() -> Unit)? = null, tikla: () -> Unit = {}) {
    val boyut = size ?: boyut; val tikla = onClick ?: tikla
    // Remembered so the same source survives recomposition. A new one on each pass would drop the
    // hover state it tracks.
    val kaynak = remember { MutableInteractionSource() }
    // Becomes true while the hoverable modifier reports a hover on kaynak. Each change recomposes,
    // which moves the background alpha from 0.05 to 0.10.
    val uzerinde by kaynak.collectIsHoveredAsState()
    // Clip comes before background and clickable so that the tint and the click feedback keep the
    // 11.dp corners.
    Box(
        modifier = Modifier.size(boyut).clip(RoundedCornerShape(11.dp))
            .background(Renk.yazi.copy(alpha = if (uzerinde) 0.10f else 0.05f))
            .hoverable(interactionSource = kaynak)
            .clickable(onClick = tikla),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes half the button size, for example 19.dp for the default 38.dp.
        Icon(imageVector = simge, contentDescription = aciklama, tint = renk, modifier = Modifier.size(boyut * 0.5f))
    }
}


/*
 * Draws a tappable checkbox row: a rounded square that fills with the gold brush and shows a tick
 * when checked, next to a title and an optional dimmer subtitle. The caller owns the checked
 * state, so the box changes only when the caller passes a new isaretli after tikla runs.
 */

@Composable
fun Isaret(
    isaretli: Boolean,
    metin: String,
    alt: String? = null,
    kalin: Boolean = true,
    tikla: () -> Unit
) {
    // Clipping before clickable keeps the press ripple inside the rounded corners, and padding
    // after clickable keeps the vertical inset within the tappable area.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable{tikla()}.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The 1dp top padding lines the box up with the first text line, because the row aligns
        // children to the top.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(if (isaretli) altinFirca() else SolidColor(Renk.yazi.copy(0.06f)))
                .border(1.dp, if (isaretli) Color.Transparent else Renk.yazi.copy(0.25f), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (isaretli) Icon(Simge.tik, null, modifier = Modifier.size(15.dp), tint = Renk.altinUstu)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(metin, color = Renk.yazi, fontSize = 14.sp, fontWeight = if (kalin) FontWeight.Bold else FontWeight.Normal)
            // The subtitle line is added only when alt is non-null, so the row is shorter without
            // it.
            if (alt != null) Text(alt, color = Renk.soluk, fontSize = 12.sp)
        }
    }
}


/*
 * Draws a pill-shaped on/off switch whose track and knob colours follow acik. It holds no state
 * and only reports taps through tikla, so the caller must flip acik for the knob to move.
 */

/// DorleLin'ya özel küçük altın açık-kapalı anahtar; düğme açıkken sağa, kapalıyken sola yaslanır.
@Composable
fun Anahtar(acik: Boolean, tikla: () -> Unit) {
    // The 3.dp padding inside the 46 by 26 track leaves a 40 by 20 area, so the 20.dp knob fills
    // its height and shifts 20.dp between start and end.
    Box(
        Modifier.size(46.dp, 26.dp).clip(RoundedCornerShape(50))
            .background(if (acik) altinFirca() else SolidColor(Renk.yazi.copy(alpha = 0.14f)))
            .clickable(onClick = tikla).padding(3.dp),
        contentAlignment = if (acik) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            Modifier.size(20.dp).clip(CircleShape)
                .background(if (acik) Renk.altinUstu else Renk.yazi.copy(alpha = 0.45f))
        )
    }
}


/*
 * A labelled text input that can mask its text and show a dropdown of suggestions filtered from
 * the current value. Typing reports the text through degisti and reopens the list. The key
 * handler, the menu items and the focus listener share the acik, secili and odakta state to move
 * through, apply or dismiss suggestions. Enter either applies the highlighted suggestion or, on
 * single-line fields, calls enter.
 */

/**
 * The caller owns the text: deger is only reported through degisti and never changed here, so new
 * text appears only after the caller passes it back.
 */
@Composable
fun Alan(
    etiket: String, deger: String, degisti: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    ipucu: String = "", tekSatir: Boolean = true,
    yukseklik: Dp = 88.dp, sifreli: Boolean = false,
    odak: FocusRequester? = null,
    oneriler: List<String> = emptyList(),
    enter: (() -> Unit)? = null,
    buyukYazi: Boolean = false,
    sag: (@Composable () -> Unit)? = null,
    // Çağıranların aynı parametrelere verdiği öteki adlar.
    degistir: ((String) -> Unit)? = null, onChange: ((String) -> Unit)? = null, modif: Modifier? = null,
    placeholder: String? = null, gizli: Boolean? = null, sifre: Boolean? = null, parola: Boolean? = null, enSon: Dp? = null,
    yan: (@Composable () -> Unit)? = null, sonEk: (@Composable () -> Unit)? = null, ekAltlik: (@Composable () -> Unit)? = null,
    bastikli: (() -> Unit)? = null, onClavyedeBitti: (() -> Unit)? = null, onSubmit: (() -> Unit)? = null,
    onEnter: (() -> Unit)? = null, onDone: (() -> Unit)? = null, aksiyon: (() -> Unit)? = null,
    // mono: tek aralıklı yazı; onIkonTik verilirse sağda göster/gizle düğmesi durur.
    mono: Boolean = false, onIkonTik: (() -> Unit)? = null,
) {
    val degisti = degistir ?: onChange ?: degisti; val modifier = modif ?: modifier; val ipucu = placeholder ?: ipucu
    val sifreli = gizli ?: sifre ?: parola ?: sifreli; val yukseklik = enSon ?: yukseklik
    val goz: (@Composable () -> Unit)? = if (onIkonTik != null) ({ GozDugmesi(!sifreli, onIkonTik) }) else null
    val sag = yan ?: sonEk ?: ekAltlik ?: goz ?: sag
    val enter = bastikli ?: onClavyedeBitti ?: onSubmit ?: onEnter ?: onDone ?: aksiyon ?: enter
    // acik is set true on every edit and false on blur, Escape, a pick or a menu dismiss; secili
    // is the highlighted suggestion index, with -1 meaning none.
    var odakta by remember { mutableStateOf(false) }
    var acik by remember { mutableStateOf(false) }
    var secili by remember { mutableStateOf(-1) }

    // Recomputed only when deger or oneriler change: a case-insensitive substring match on the
    // trimmed value that skips an entry exactly equal to deger, capped at 8. For example, "an"
    // against ["Ankara", "Antalya", "an"] gives ["Ankara", "Antalya"]. A blank value gives an
    // empty list.
    val filtreli = remember(deger, oneriler) {
        val q = deger.trim().lowercase(TR)
        if (q.isEmpty() || oneriler.isEmpty()) emptyList()
        else oneriler.filter { it != deger && it.lowercase(TR).contains(q) }.take(8)
    }
    // The same flag shows the menu and decides whether the arrow, Escape and Enter keys are taken
    // by the list or passed on to the field.
    val gorunur = acik && odakta && filtreli.isNotEmpty()

    Column(modifier) {
        if (etiket.isNotEmpty()) {
            Text(etiket.uppercase(TR), color = Renk.soluk, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 7.dp))
        }
        // Alan ve önerileri bir ankraj altında toplanır.
        Box {
            // One shape is used for both clip and border, so the outline follows the clipped
            // corners.
            val sekil = RoundedCornerShape(13.dp)
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = if (tekSatir) 48.dp else yukseklik)
                    .clip(sekil)
                    .background(Renk.yazi.copy(alpha = if (Tema.koyu) 0.05f else 0.03f))
                    .border(if (odakta) 1.5.dp else 1.dp,
                        if (odakta) Renk.altin
                        else Renk.yazi.copy(alpha = if (Tema.koyu) 0.1f else 0.18f), sekil)
                    .padding(horizontal = 15.dp, vertical = if (tekSatir) 0.dp else 12.dp),
                Arrangement.Start,
                if (tekSatir) Alignment.CenterVertically else Alignment.Top,
            ) {
                // weight(1f) gives the field whatever width the optional sag content leaves.
                Box(Modifier.weight(1f)) {
                    val boy = if (buyukYazi) 20.sp else 15.sp
                    // The hint sits under the text field in the same Box and is drawn only while
                    // the value is empty.
                    if (deger.isEmpty() && ipucu.isNotEmpty()) {
                        Text(ipucu, color = Renk.soluk.copy(alpha = 0.75f), fontSize = boy,
                            maxLines = if (tekSatir) 1 else 3)
                    }
                    // Resetting secili on each edit keeps an old index from pointing into the
                    // newly filtered list.
                    BasicTextField(
                        deger, { degisti(it); acik = true; secili = -1 },
                        Modifier.fillMaxWidth()
                            .onFocusChanged { odakta = it.isFocused; if (!it.isFocused) acik = false }
                            .then(if (odak != null) Modifier.focusRequester(odak)
                            else Modifier)
                            .onPreviewKeyEvent { e ->
                                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only KeyDown events are handled, and returning true consumes the
                                // key before the text field sees it.
                                when (e.key) {
                                    // Öneri açıkken ok tuşları alt satıra geçmek
                                    // yerine listede dolaşır.
                                    Key.DirectionDown ->
                                        if (gorunur) { secili = (secili + 1)
                                            .coerceAtMost(filtreli.size - 1); true }
                                        else false
                                    // Clamped at -1, so moving up past the first item clears the
                                    // highlight.
                                    Key.DirectionUp ->
                                        if (gorunur) { secili = (secili - 1)
                                            .coerceAtLeast(-1); true }
                                        else false
                                    Key.Escape ->
                                        if (gorunur) { acik = false; true }
                                        else false
                                    // A highlighted suggestion wins. Otherwise a single-line field
                                    // with an enter callback closes the list and runs it. In every
                                    // other case false is returned, so a multi-line field still
                                    // gets its newline.
                                    Key.Enter, Key.NumPadEnter ->
                                        if (gorunur && secili in filtreli.indices) {
                                            degisti(filtreli[secili])
                                            acik = false; secili = -1; true
                                        } else if (enter != null && tekSatir) {
                                            acik = false; enter(); true
                                        } else false
                                    else -> false
                                }
                            },
                        textStyle = TextStyle(Renk.yazi, boy,
                            fontWeight = if (buyukYazi) FontWeight.ExtraBold
                                else FontWeight.Normal, fontFamily = if (mono) FontFamily.Monospace else null),
                        singleLine = tekSatir,
                        minLines = if (tekSatir) 1 else 2,
                        visualTransformation =
                            if (sifreli) PasswordVisualTransformation()
                            else VisualTransformation.None,
                        cursorBrush = SolidColor(Renk.altin),
                    )
                }
                // Sağ ek düğmesi alanın içinde, imlecin üzerine binmeden durur.
                if (sag != null) Box(Modifier.padding(start = 8.dp)) { sag() }
            }
            val listeYuksekligi = 300.dp
            // The popup is not focusable, so focus stays in the text field and typing continues
            // while the list is open. Its height is capped at listeYuksekligi, and a dismiss
            // request closes it and clears the highlight.
            DropdownMenu(gorunur,
                { acik = false; secili = -1 },
                Modifier.heightIn(max = listeYuksekligi),
                properties = PopupProperties(focusable = false),
            ) {
                // The row whose index equals secili is tinted, so keyboard moves are shown in the
                // same list that mouse clicks use.
                filtreli.forEachIndexed { i, oneri ->
                    DropdownMenuItem(
                        {
                            Text(oneri, color = Renk.yazi,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        {
                            // A click applies the suggestion the same way Enter does: report it,
                            // close the list and clear the highlight.
                            degisti(oneri)
                            acik = false
                            secili = -1
                        }, Modifier.fillMaxWidth()
                            .background(if (i == secili) Renk.altin.copy(alpha = 0.22f)
                            else Color.Transparent))
                }
            }
        }
    }
}


/*
 * Small stateless Compose pieces: a clickable visibility icon, a tinted full-width warning box, a
 * bordered note and an uppercase section label. Each gets its text or state from the caller and
 * keeps none itself, while colours come from Renk and icons from Simge.
 */

/** Görünürlük aç-kapat düğmesi. */
@Composable
fun GozDugmesi(acik: Boolean, degistir: () -> Unit) {
    // The icon and its description are both picked from acik, so they always switch together. clip
    // comes before clickable so the touch ripple stays inside the 20 dp circle.
    Icon(
        imageVector = if (acik) Simge.gozKapali else Simge.goz,
        contentDescription = if (acik) "Gizle" else "Göster",
        modifier = Modifier.size(20.dp).clip(CircleShape).clickable(onClick = degistir),
        tint = Renk.soluk,
    )
}

@Composable
fun Uyari(metin: String, renk: Color = Renk.kirmizi) {
    // clip precedes background so the 12% tint of renk gets rounded corners. padding comes after
    // background so the tint also fills the space around the text.
    Text(
        text = metin,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(renk.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = renk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun BilgiNotu(metin: String) {
    Text(
        text = metin,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Renk.altin.copy(alpha = 0.10f))
            .border(1.dp, Renk.altin.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = Renk.yazi.copy(alpha = 0.85f), fontSize = 13.sp,
    )
}

@Composable
fun BolumEtiketi(metin: String, modifier: Modifier = Modifier) {
    // Uppercasing with TR instead of the default locale keeps the label the same on every device.
    Text(
        text = metin.uppercase(TR),
        modifier = modifier,
        color = Renk.soluk, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
    )
}


/*
 * Draws a full-width page header row from left to right: a 50dp icon box, a title column, an
 * optional middle block and a trailing block, all spaced 12dp apart. The Row measures the
 * unweighted icon box and trailing block first. It then splits the leftover width by weight. For
 * example, with 290dp left over and a middle block present, the title gets 100dp (1 of 2.9) and
 * the middle block gets 190dp. Without a middle block, the title takes all 290dp.
 */

// ── Sayfa başlık satırı ───────────────────────────────────────────────────────

/**
 * Standart sayfa başlık satırı — simge + başlık + alt açıklama + isteğe bağlı orta/sağ içerik.
 *
 * Yapı: ``[SimgeKutusu] [Başlık + alt metin] [orta?] [sağ slot]``
 * Başlık sütunu `weight(1f)`, orta slot `weight(1.9f)` kullanır.
 *
 * @param simge   Başlık yanındaki simge.
 * @param renk    Simge kutusunun rengi.
 * @param renk2   Simge kutusuna geçirilen ikinci renk.
 * @param baslik  Büyük kalın başlık metni.
 * @param alt     Küçük gri alt açıklama metni; boşsa gösterilmez.
 * @param orta    Ortadaki alt içerik bloğu — `null` ise slot gösterilmez.
 * @param sag     Sağdaki içerik bloğu — verilmezse varsayılan içerik gösterilir.
 */
@Composable
fun SayfaBasligi(
    simge: ImageVector,
    renk: Color,
    renk2: Color?,
    baslik: String,
    alt: String,
    orta: (@Composable RowScope.() -> Unit)? = null,
    sag: @Composable RowScope.() -> Unit = { SayfaIstatistikKapsayicisi { } }
) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The box has a fixed size and no weight, so it always keeps its 50dp however little width
        // is left.
        SimgeKutusu(simge = simge, renk = renk, boyut = 50.dp, renk2 = renk2)
        Column(
            modifier             = Modifier.weight(1f),
            verticalArrangement  = Arrangement.Top,
            horizontalAlignment  = Alignment.Start
        ) {
            // A long title is held to one line and ellipsized within its weighted share, so it
            // never wraps and grows the header's height.
            Text(
                text       = baslik,
                color      = Renk.yazi,
                fontSize   = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis
            )
            // isNotBlank also hides whitespace-only text, leaving the title alone in the column,
            // centred vertically by the outer Row.
            if (alt.isNotBlank()) Text(
                text      = alt,
                color     = Renk.soluk,
                fontSize  = 13.sp,
                maxLines  = 1,
                overflow  = TextOverflow.Ellipsis
            )
        }
        // Orta alan yalnızca içerik verildiyse yerleşir; sag her durumda en sonda çizilir.
        if (orta != null) {
            // The inner Row supplies the RowScope that orta expects. Its items are spaced 10dp
            // apart and clustered in the middle of the 1.9 share.
            Row(
                modifier = Modifier.weight(1.9f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                content = orta
            )
        }
        // sag runs unweighted in the outer Row's scope, so its natural width is taken before the
        // weighted children share the rest.
        sag()
    }
}

/** Sayfa başlığının sağındaki istatistik öğelerini yan yana dizer. */
@Composable
fun SayfaIstatistikKapsayicisi(icerik: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, content = icerik)
}


/*
 * Compose helpers for a suggestion field: a glow modifier for cards, plus handlers that keep
 * caller-owned focus, menu-open and highlighted-index states in step. Losing focus closes the
 * menu, typing reopens it and clears the highlight, and choosing an entry reports it, closes the
 * menu and clears the highlight.
 */

// Soft radial glow in the accent colour, centred just outside the card's top-right corner.
private fun Modifier.kartParilti(vurgu: Color): Modifier = drawBehind {
            // The same 220 dp radius bounds the gradient and the circle, so the glow fades to
            // transparent right at the circle's edge.
            val r = 220.dp.toPx()
            // With the centre 30 dp inside the right edge and 40 dp above the top, only the glow's
            // lower-left part lands on the card.
            drawCircle(
                Brush.radialGradient(listOf(vurgu.copy(alpha = 0.26f), Color.Transparent), Offset(size.width - 30.dp.toPx(), -40.dp.toPx()), r), r, Offset(size.width - 30.dp.toPx(), -40.dp.toPx()))
        }


// Tracks focus; losing focus closes the suggestion menu.
private fun alanOdakDegisti(odaktaBit: MutableState<Boolean>, acikBit: MutableState<Boolean>, fs: FocusState) {
    odaktaBit.value = fs.isFocused
    // Gaining focus leaves the menu state unchanged.
    if (!fs.isFocused) acikBit.value = false
}

// Typing reopens the suggestion menu and clears the highlighted suggestion.
private fun alanMetinDegisti(degisti: (String) -> Unit, acikBit: MutableState<Boolean>, seciliIdx: MutableState<Int>, metin: String) {
    degisti(metin)
    acikBit.value = true
    // -1 means no entry is highlighted, since menu indices start at 0.
    seciliIdx.value = -1
}

// Menu entries for the filtered suggestions; the highlighted one is bold on a gold tint.
@Composable
private fun ColumnScope.alanFiltreliSecenekler(filtreli: List<String>, degisti: (String) -> Unit, seciliIdx: MutableState<Int>, acikBit: MutableState<Boolean>) {
    // Each entry's click lambda is remembered per callback and option.
    filtreli.forEachIndexed { idx, o ->
        val tikla = remember(degisti, o) { { degisti(o); acikBit.value = false; seciliIdx.value = -1 } }
        DropdownMenuItem(
            text = { Text(o, fontWeight = if (idx == seciliIdx.value) FontWeight.Bold else FontWeight.Normal) }, onClick = tikla,
            modifier = if (idx == seciliIdx.value) Modifier.background(Renk.altin.copy(alpha = 0.15f)) else Modifier
        )
    }
}


/*
 * Draws a modal window frame: a header with an icon box, a one-line title, an optional subtitle
 * and an optional close button, then the caller's content, then a footer row of caller buttons.
 * The window's width comes from genislik and its height is capped at 900dp. Theme colours come
 * from Renk, and the border colour also depends on Tema.koyu.
 */

// ── Model pencere iskeleti ─────────────────────────────────────────
@Composable
fun Pencere(
    baslik: String,
    alt: String = "",
    simge: ImageVector? = null,
    renk: Color = Renk.mor,
    genislik: Dp = 440.dp,
    kapat: () -> Unit = {},
    renk2: Color? = null,
    kapatilabilir: Boolean = true,
    altKisim: @Composable RowScope.() -> Unit = {},
    // Çağıranların aynı parametrelere verdiği öteki adlar.
    altBaslik: String? = null, altyazi: String? = null, ikon: ImageVector? = null, altBaslikSimgesi: ImageVector? = null,
    vurgu: Color? = null, altBaslikRenk: Color? = null, ikincilRenk: Color? = null,
    genislikDp: Dp? = null, drawGenislik: Dp? = null, onKapat: (() -> Unit)? = null,
    butonlar: (@Composable RowScope.() -> Unit)? = null, footer: (@Composable RowScope.() -> Unit)? = null,
    altBar: (@Composable RowScope.() -> Unit)? = null, altCubuk: (@Composable RowScope.() -> Unit)? = null,
    eylemler: (@Composable RowScope.() -> Unit)? = null, aksiyon: (@Composable RowScope.() -> Unit)? = null,
    altIcerik: (@Composable RowScope.() -> Unit)? = null,
    // Başlık satırında kapatma düğmesinden önce durur.
    sekmelerSonra: (@Composable RowScope.() -> Unit)? = null,
    // Verilirse alt çubuk Vazgeç ile bu yazılı onay düğmesidir.
    tamamYazi: String = "Tamam", tamam: (() -> Unit)? = null,
    icerik: @Composable ColumnScope.() -> Unit
) {
    val alt = altBaslik ?: altyazi ?: alt; val simge = simge ?: ikon ?: altBaslikSimgesi
    val renk = vurgu ?: altBaslikRenk ?: renk; val renk2 = ikincilRenk ?: renk2
    val genislik = genislikDp ?: drawGenislik ?: genislik; val kapat = onKapat ?: kapat
    val altKisim: @Composable RowScope.() -> Unit = butonlar ?: footer ?: altBar ?: altCubuk ?: eylemler ?: aksiyon ?: altIcerik
        ?: if (tamam != null) ({ CamDugme("Vazgeç", tikla = kapat); AltinDugme(tamamYazi, Simge.tik, tikla = tamam) }) else altKisim
    // Pencere, ekranın üstünde yarı saydam bir örtünün ortasında açılır; Esc ya da çarpı kapatır.
    Dialog(onDismissRequest = { if (kapatilabilir) kapat() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
    // One shape serves the shadow, the clip and the border, so all three follow the same 24dp
    // corners.
    val sekil = RoundedCornerShape(24.dp)
    // The shadow comes before the clip so the shadow is not cut off. The padding comes last so it
    // sits inside the border.
    Column(
        Modifier
            .width(genislik)
            .heightIn(max = 900.dp)
            .shadow(40.dp, sekil)
            .clip(sekil)
            .background(Brush.verticalGradient(listOf(Renk.pencere1, Renk.pencere2)))
            .border(1.dp, if (Tema.koyu) Color.White.copy(alpha = 0.11f) else Renk.cizgi, sekil)
            .padding(26.dp)
    ) {
        // Başlık
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (simge != null) SimgeKutusu(simge, renk, 48.dp, renk2)
            // Weight 1f gives the text the width left over after the icon and the button, so long
            // titles get an ellipsis instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(baslik, color = Renk.yazi, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank or whitespace-only subtitle is skipped, so the header gets shorter.
                if (alt.isNotBlank()) Text(alt, color = Renk.soluk, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // When kapatilabilir is false, no button is drawn and kapat is never called from here.
            sekmelerSonra?.invoke(this)
            if (kapatilabilir) SimgeDugme(Simge.carpi, "Kapat", 36.dp, tikla = { kapat() })
        }
        // Below this, the content column uses weight(1f, fill = false): it takes only the height
        // it needs, and it scrolls only once the 900dp cap would otherwise push out the footer.
        Spacer(Modifier.height(20.dp))
        // içerik — uzun olursa kaydırılır
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { icerik() }
        // alt düğmeler
        Row(Modifier.fillMaxWidth().padding(top = 22.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // The footer stays visible whatever the content's height, and its buttons line up to
            // the right with 10dp gaps.
            altKisim()
        }
    }
    }
    }
}

/**
 * Seçeneklerden birini işaretletip onaylatan pencere: varsayilan sıradaki seçenek işaretli açılır,
 * Tamam seçilenin değeriyle sec'i, Vazgeç ya da kapatma onKapat'ı çağırır.
 */
@Composable
fun <T> Pencere(
    baslik: String, altSecenekler: List<Pair<String, T>>, varsayilan: Int = 0,
    ikon: ImageVector? = null, parlak: Color = Renk.altin, driedGenislik: Int = 440,
    onKapat: () -> Unit, sec: (T) -> Unit,
) {
    var secili by remember { mutableStateOf(varsayilan) }
    Pencere(baslik, simge = ikon, renk = parlak, genislik = driedGenislik.dp, kapat = onKapat, altKisim = {
        CamDugme("Vazgeç", tikla = onKapat)
        AltinDugme("Tamam", Simge.tik) { altSecenekler.getOrNull(secili)?.let { sec(it.second) } }
    }) {
        altSecenekler.forEachIndexed { i, (ad, _) -> Isaret(i == secili, ad) { secili = i } }
    }
}

/** Alt çubuğunu `alt` adıyla alan çağıranlar için; alt başlık burada ikinci sıradaki metindir. */
@Composable
fun Pencere(
    baslik: String, altBaslik: String, simge: ImageVector, renk: Color, genislik: Dp, kapat: () -> Unit,
    alt: @Composable RowScope.() -> Unit, icerik: @Composable ColumnScope.() -> Unit,
) = Pencere(baslik, altBaslik, simge, renk, genislik, kapat, altKisim = alt, icerik = icerik)


/*
 * Draws a tappable settings row: a rounded surface, two text lines that fill the free width, and a
 * trailing Anahtar whose state comes from the caller.
 */

// Row-shaped list item that pairs a title and a subtitle with a switch.
@Composable
fun AnahtarSatiri(
    baslik: String,
    alt: String,
    acik: Boolean,
    modifier: Modifier = Modifier,
    onDegistir: (() -> Unit)? = null,
    tikla: () -> Unit = {},
) {
    val tikla = onDegistir ?: tikla
    // Clip comes before background and clickable so the fill and ripple keep the 12dp corners;
    // padding comes last so the whole padded area takes taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Renk.yuzey)
            .clickable(onClick = tikla)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the text all the width Anahtar leaves, so long text is cut short rather
        // than pushing Anahtar out of the row.
        Column(Modifier.weight(1f)) {
            Text(baslik, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(alt, color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The row and Anahtar share tikla, and acik is never changed here, so the caller must flip
        // it.
        Anahtar(acik = acik, tikla = tikla)
    }
}
