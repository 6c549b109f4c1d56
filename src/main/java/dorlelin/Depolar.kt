/*
 * Holds the shared database and repositories as lateinit singletons. Each must be assigned before
 * it is read, because reading an unset one throws. vtHazir checks the database without risking
 * that exception.
 */
package dorlelin

import dorlelin.hesap.HesapDeposu
import dorlelin.ikinciel.IkinciElDeposu
import dorlelin.kasa.KasaDeposu
import dorlelin.servis.ServisDeposu
import dorlelin.stok.StokDeposu
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.Vt

/** Uygulama genelinde paylaşılan veritabanı ve depolar tek yerde. */
object Depolar {
    lateinit var vt: Vt
    lateinit var hesap: HesapDeposu
    lateinit var veresiye: VeresiyeDeposu
    lateinit var kasa: KasaDeposu
    lateinit var stok: StokDeposu
    lateinit var servis: ServisDeposu
    lateinit var ikinciEl: IkinciElDeposu

    /** Veritabanı bağlandıysa true. */
    fun vtHazir() = this::vt.isInitialized
}
