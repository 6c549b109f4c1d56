/*
 * Opens the database, builds the stores in dependency order and publishes them on the shared
 * Depolar object. It then starts the background jobs and reports the outcome as an Acilis value. A
 * helper imports earlier-format data into those stores and collects one summary line per part.
 */
package dorlelin

import dorlelin.ekran.ayarlariEskidenAktar
import dorlelin.ekran.gunluguEskidenAktar
import dorlelin.ekran.notlariEskidenAktar
import dorlelin.guncelleme.Guncelleme
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.FirmaDurumu
import dorlelin.hesap.HesapDeposu
import dorlelin.ikinciel.IkinciElDeposu
import dorlelin.kasa.KasaDeposu
import dorlelin.portal.Portal
import dorlelin.servis.ServisDeposu
import dorlelin.stok.StokDeposu
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.Vt
import dorlelin.yedek.OtomatikYedek

/**
 * Eski sürümün verisini bulursa depolara aktarır.
 *
 * Her parça ayrı denenir: bir parçanın hatası listeye yazılır, diğer parçaları durdurmaz.
 * Dönen liste aktarılanların özeti, örneğin "12 cari, 40 hareket".
 */
private fun parcalar(): List<String> {
    // An exception while searching counts as finding nothing, so the import yields an empty list.
    val veri = try { EskiVeri.bul() } catch (e: Exception) { null } ?: return emptyList()

    val sonuc = mutableListOf<String>()
    // Runs one import step: a null result adds nothing, and an exception becomes an error line
    // instead of stopping the remaining steps.
    fun dene(blok: () -> String?) {
        try { blok()?.let(sonuc::add) } catch (e: Exception) { sonuc.add("aktarım hatası: ${e.message}") }
    }

    dene { Depolar.veresiye.eskidenAktar(veri)?.let { (cari, h) -> "$cari cari, $h hareket" } }
    dene { Depolar.kasa.eskidenAktar(veri)?.let { "$it kasa kaydı" } }
    dene { Depolar.stok.eskidenAktar(veri)?.let { "$it ürün" } }
    dene { Depolar.servis.eskidenAktar(veri)?.let { "$it servis kaydı" } }
    dene { Depolar.ikinciEl.eskidenAktar(veri)?.let { "$it ikinci el cihaz" } }
    dene { notlariEskidenAktar(veri) }
    dene { ayarlariEskidenAktar(veri) }
    dene { gunluguEskidenAktar(veri) }

    return sonuc
}

/** Veritabanını aç, depoları kur, arka plan işlerini başlat. */
private fun uygulamaAc(): Acilis = try {
    val vt = Vt.ac()
    val depo = HesapDeposu(vt)

    // Depolar merkezi nesneye bağlanır; diğer birimler onları buradan bulur.
    Depolar.vt = vt
    Depolar.hesap = depo
    Depolar.veresiye = VeresiyeDeposu(vt, depo)
    Depolar.kasa = KasaDeposu(vt, depo)
    // Kasa must be assigned before this line, because StokDeposu and the later stores read it back
    // from Depolar.
    Depolar.stok = StokDeposu(vt, depo, Depolar.kasa)
    Depolar.servis = ServisDeposu(vt, depo, Depolar.kasa, Depolar.stok, Depolar.veresiye)
    Depolar.ikinciEl = IkinciElDeposu(vt, depo, Depolar.kasa)

    FirmaDurumu.guncelle(depo.firma())
    OtomatikYedek.baslat()
    try { Portal.baslat() } catch (e: Exception) {} // portal hatası açılışı durdurmaz
    Guncelleme.baslat()

    Acilis.Hazir(vt, depo)
} catch (e: Throwable) {            // her hata açılış hatası olarak gösterilir
    // Catching Throwable turns errors as well as exceptions into a Hata; when the message is null,
    // the exception's simple class name is shown.
    Acilis.Hata(e.message ?: e.javaClass.simpleName)
}
