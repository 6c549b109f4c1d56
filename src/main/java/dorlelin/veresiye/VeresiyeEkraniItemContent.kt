/*
 * Renders one row of the veresiye list. Given an item scope and an index, it looks up the CariOzet
 * in items and draws CariSatiri, then a Cizgi divider, passing along whether that cari is the
 * selected one. The selection lives in seciliIdState, which is shared with the screen. Reading it
 * during composition makes each row react to later selection changes, and the remembered click
 * lambda writes the clicked cari's id back into it. The composer calls must stay paired: the
 * replace group, the remember marker and the trace start/end.
 */
package dorlelin.veresiye

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Veresiye listesindeki her cari icin satiri ve altindaki ayirici cizgiyi cizen items() icerigi.
class VeresiyeEkraniItemContent(
    private val items: List<CariOzet>,
    private val seciliIdState: MutableState<Long?>,
) : Function4<
    LazyItemScope,
    Int,
    Composer,
    Int,
    Unit
> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked with 0x93 equals 146. That happens, for
        // example, when 2 and 16 were set because neither itemScope nor index changed, bit 128 is
        // present and bit 1 is clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item: Any? = items[index]
            val changed1 = 0xe and dirty
            val o = item as CariOzet
            composer.startReplaceGroup(1399208147)
            sourceInformation(composer, "CN(o)*166@10837L24,166@10800L61,167@10886L11:VeresiyeEkrani.kt#5zqicd")
            val ozet = o
            val id = ozet.cari.id
            val seciliId = seciliIdState.value
            val secili = seciliId != null && id == seciliId
            // Tiklama lambdasi yalnizca cari degisince yeniden olusturulur.
            sourceInformationMarkerStart(composer, 1569157511, "CC(remember):VeresiyeEkrani.kt#9igjgp")
            // changed1 keeps only the bits in 0xe, so changed1 and 0x70 is 0. The xor then gives
            // 48, which is greater than 32, and the second test is false, so invalid equals
            // composer.changedInstance(o).
            val invalid = ((changed1 and 0x70) xor 0x30) > 32 && composer.changedInstance(o) ||
                (changed1 and 0x30) == 32
            val onceki = composer.rememberedValue()
            val seciCari: () -> Unit
            if (!invalid && onceki !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                seciCari = onceki as () -> Unit
            } else {
                val value: () -> Unit = { seciliIdState.value = o.cari.id }
                composer.updateRememberedValue(value)
                seciCari = value
            }
            sourceInformationMarkerEnd(composer)
            CariSatiri(ozet, secili, seciCari, composer, CariOzet.`$stable` or (0xe and (changed1 shr 3)))
            Cizgi(0.6f, composer, 6, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the composer keeps the group's previous output.
            composer.skipToGroupEnd()
        }
    }
}
