/*
 * Shared palette for the dark interface, gathered in one object so screens use named shades
 * instead of raw color literals.
 */
package dorlelin.tv

import androidx.compose.ui.graphics.Color

// ── renkler ──────────────
object TvRenk {
    /**
     * Every literal is ARGB with full alpha.
     */
    val ARKA = Color(0xFF0A0D13)
    val PANEL = Color(0xFF10141D)
    val KART = Color(0xFF171C28)
    val KART2 = Color(0xFF202838)
    val UZERINDE = Color(0xFF242D40)
    val CIZGI = Color(0xFF263044)
    val YAZI = Color(0xFFE9EDF5)
    val SOLUK = Color(0xFF8C95AA)
    val SONUK = Color(0xFF5D667A)
    val VURGU = Color(0xFF4C8DFF)
    val VURGU_ACIK = Color(0xFF8DB6FF)
    val VURGU_ZEMIN = Color(0xFF1A2E52)
    val CANLI = Color(0xFFFF4757)
    val ALTIN = Color(0xFFFFC542)
    val YESIL = Color(0xFF2ED47A)
    val ARSIV = Color(0xFF13304D)
    val SIMDI = Color(0xFF1A2B4A)           // “şu an oynuyor” şeridi zemini
}
