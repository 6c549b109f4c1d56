/*
 * Holds one immutable set of dashboard counts, money totals and open service records.
 */
package dorlelin.ekran

import dorlelin.veri.Servis

/**
 * The last three fields default to zero, so callers may leave them out.
 */
internal data class AnaVeri(
    val tamirde: Int,
    val hazir: Int,
    val iade: Int,
    val bugunTeslim: Int,
    val alinacak: Long,
    val acikServisler: List<Servis>,
    val ikinciStok: Int,
    val kritikStok: Int,
    val alacak: Long,
    val borclu: Int,
    val cariSayisi: Int,
    val gunGelir: Long,
    val gunGider: Long,
    val gunAdet: Int,
    val ikinciAyAdet: Int = 0,
    val ikinciAyKar: Long = 0,
    val stokCesit: Int = 0,
)
