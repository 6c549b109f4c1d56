/*
 * Holds one immutable set of dashboard counts, money totals and open service records, read from
 * the stores by anaVeriOku; genelAra is the home page's search over the sections' stores.
 */
package dorlelin.ekran

import dorlelin.Depolar
import dorlelin.ikinciel.IkinciElOzeti
import dorlelin.veresiye.CariFiltre
import dorlelin.veresiye.CariOzet
import dorlelin.veresiye.CariSira
import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import java.time.LocalDate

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

/** Panodaki sayılar, depoların bugünkü hâlinden. */
internal fun anaVeriOku(bugun: LocalDate = LocalDate.now()): AnaVeri {
    val ss = Depolar.servis.sayaclar()
    val acik = Depolar.servis.tumu().filter { it.durumu.acik }
    val so = Depolar.stok.ozet()
    val io: IkinciElOzeti = Depolar.ikinciEl.ozet()
    val vo = Depolar.veresiye.ozet()
    val kasa = Depolar.kasa.gun(bugun)
    val go = Depolar.kasa.ozet(kasa)
    return AnaVeri(
        tamirde = ss.tamirde, hazir = ss.hazir, iade = ss.iade, bugunTeslim = ss.bugunTeslim,
        alinacak = acik.sumOf { it.kalan }, acikServisler = acik,
        ikinciStok = io.stoktaAdet, kritikStok = so.dusuk + so.tukenen,
        alacak = vo.alacak, borclu = vo.borclu, cariSayisi = vo.cari,
        gunGelir = go.gelir, gunGider = go.gider, gunAdet = kasa.size,
        ikinciAyAdet = io.ayAdet, ikinciAyKar = io.ayKar, stokCesit = so.cesit,
    )
}

/** Genel aramanın bulguları, bölüm bölüm. */
internal data class AramaSonucu(
    val cariler: List<CariOzet>, val servisler: List<Servis>, val stoklar: List<Stok>, val cihazlar: List<IkinciEl>,
) {
    val bos: Boolean get() = cariler.isEmpty() && servisler.isEmpty() && stoklar.isEmpty() && cihazlar.isEmpty()
}

internal fun genelAra(q: String): AramaSonucu {
    val s = q.trim()
    if (s.isEmpty()) return AramaSonucu(emptyList(), emptyList(), emptyList(), emptyList())
    return AramaSonucu(
        Depolar.veresiye.liste(s, CariFiltre.TUMU, CariSira.AD).take(50),
        Depolar.servis.ara(s),
        Depolar.stok.liste(s, null, false).take(50),
        Depolar.ikinciEl.liste(s, null, null).take(50),
    )
}
