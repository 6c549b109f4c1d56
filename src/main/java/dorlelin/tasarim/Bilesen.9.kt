/*
 * A labelled text input that can mask its text and show a dropdown of suggestions filtered from
 * the current value. Typing reports the text through degisti and reopens the list. The key
 * handler, the menu items and the focus listener share the acik, secili and odakta state to move
 * through, apply or dismiss suggestions. Enter either applies the highlighted suggestion or, on
 * single-line fields, calls enter.
 */
package dorlelin.tasarim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import dorlelin.TR

/**
 * The caller owns the text: deger is only reported through degisti and never changed here, so new
 * text appears only after the caller passes it back.
 */
@Composable
fun Alan(
    etiket: String, deger: String, degisti: (String) -> Unit,
    modifier: Modifier = Modifier,
    ipucu: String = "", tekSatir: Boolean = true,
    yukseklik: Dp = 88.dp, sifreli: Boolean = false,
    odak: FocusRequester? = null,
    oneriler: List<String> = emptyList(),
    enter: (() -> Unit)? = null,
    buyukYazi: Boolean = false,
    sag: (@Composable () -> Unit)? = null,
) {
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
                                else FontWeight.Normal),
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
