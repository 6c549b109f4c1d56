/*
 * Builds one lazy-list row per EPG program of a channel. Each row works out whether its program is
 * upcoming, playing or past from the shared timestamp simdi, and checks the model for archive
 * availability and the current playback. From that it picks the background, the text colours and
 * the action buttons. The buttons only call model methods, and tapping a row toggles a local
 * expanded flag.
 */
package dorlelin.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row per EPG program of the channel; tapping a row expands its title and description.
internal fun LazyListScope.KanalAkisiItem(
    programlar: List<EpgProgram>,
    simdi: Long,
    kanal: Kanal,
    model: IptvModel,
) {
        // Items have no key, so remembered state such as the expanded flag is tied to the list
        // position, not to the program.
        items(programlar) { p ->
                val simdiOynuyor = simdi in p.bas until p.bit
                // The playing range above is half-open. With bas=1000 and bit=2000, simdi=2000
                // counts as past and not playing, so for bas < bit exactly one of upcoming,
                // playing or past holds.
                val gecmis = simdi >= p.bit
                // Thanks to the short-circuit &&, arsivAdresi runs only for past programs, and a
                // missing server time zone is passed as an empty string.
                val arsivVar = gecmis &&
                    arsivAdresi(
                        k = kanal,
                        p = p,
                        xtream = model.xtream,
                        saatDilimi = model.icerik?.hesap?.sunucuSaatDilimi ?: "",
                        simdi = simdi,
                    ) != null
                // True only when the model is playing an archive of this same channel that starts
                // at this program's start time.
                val izlenen = model.simdiki?.arsiv?.bas == p.bas && model.simdiki?.kanal?.id == kanal.id
                // Because this uses remember rather than rememberSaveable, the expanded state
                // resets whenever the item is disposed.
                var acik by remember { mutableStateOf(value = false) }
                val kaynak = remember { MutableInteractionSource() }
                // Reads hover from the same interaction source that the hoverable modifier below
                // feeds.
                val uzerinde = kaynak.uzerindeMi()

                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 1.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                when {
                                    // The when branches are checked in order, so the
                                    // watched-archive highlight beats the now-playing colour,
                                    // which beats the hover colour.
                                    izlenen -> TvRenk.VURGU_ZEMIN
                                    simdiOynuyor -> TvRenk.SIMDI
                                    uzerinde -> TvRenk.KART
                                    else -> Color.Transparent
                                },
                            ).hoverable(interactionSource = kaynak)
                            .clickable { acik = !acik }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 46dp time column matches the 46dp start padding of the
                        // progress bar and description, keeping them aligned under the title.
                        Text(
                            text = saatYaz(epoch = p.bas),
                            modifier = Modifier.width(46.dp),
                            color = if (simdiOynuyor) TvRenk.VURGU_ACIK else if (gecmis) TvRenk.SONUK else TvRenk.SOLUK,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The weight makes the title take the leftover width, leaving room for the
                        // buttons. It is dimmed only for past programs with no archive.
                        Text(
                            text = p.baslik,
                            modifier = Modifier.weight(weight = 1f),
                            color = if (gecmis && !arsivVar) TvRenk.SONUK else TvRenk.YAZI,
                            fontSize = 13.sp,
                            fontWeight = if (simdiOynuyor) FontWeight.Bold else FontWeight.Normal,
                            maxLines =
                                if (acik) {
                                    // An expanded title may wrap to three lines; a collapsed one
                                    // is cut to a single line with an ellipsis.
                                    3
                                } else {
                                    1
                                },
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The watch button appears only for past programs that have an archive
                        // address. Keying remember on model, kanal and p reuses the same click
                        // lambda across recompositions.
                        if (arsivVar) {
                            TvDugme(
                                metin = "İzle",
                                simge = TvSimge.arsiv,
                                kucuk = true,
                                tikla = remember(model, kanal, p) { { model.arsivOynat(kanal, p) } },
                            )
                        }
                        // The reminder bell is shown only for upcoming programs, and hatirli sets
                        // both its selected look and its tooltip text.
                        if (!gecmis && !simdiOynuyor) {
                            val hatirli = model.hatirlatildiMi(
                                k = kanal,
                                p = p,
                            )
                            TvSimgeDugme(
                                simge = TvSimge.zil,
                                ipucu = if (hatirli) "Hatırlatılacak — kaldırmak için tıklayın" else "Başlayınca hatırlat",
                                aktif = hatirli,
                                boyut = 30.dp,
                                simgeBoyut = 15.dp,
                                tikla = remember(model, kanal, p) { { model.hatirlatmaDegistir(kanal, p) } },
                            )
                        }
                        // While an archive of this channel is playing, the now-playing row offers
                        // a way back to the live stream through oynat.
                        if (simdiOynuyor && model.simdiki?.arsiv != null && model.simdiki?.kanal?.id == kanal.id) {
                            TvDugme(
                                metin = "Canlı",
                                simge = TvSimge.canliTv,
                                renk = TvRenk.CANLI,
                                kucuk = true,
                                tikla = remember(model, kanal) { { model.kanalOynat(kanal) } },
                            )
                        }
                    }
                    // The progress bar is drawn only for the program playing now, with its ratio
                    // taken from p.ilerleme at simdi.
                    if (simdiOynuyor) {
                        TvIlerleme(
                            oran = ilerleme(p, simdi),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 46.dp,
                                    top = 6.dp,
                                ),
                        )
                    }
                    // The description is shown only when the row is expanded and the text is not
                    // blank.
                    if (acik && p.aciklama.isNotBlank()) {
                        Text(
                            text = p.aciklama,
                            modifier = Modifier.padding(start = 46.dp, top = 4.dp),
                            color = TvRenk.SOLUK,
                            fontSize = 12.sp,
                        )
                    }
                }
        }
}
