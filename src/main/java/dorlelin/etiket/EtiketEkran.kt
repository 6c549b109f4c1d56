/*
 * Holds the label sizes in millimetres and the default accessory list, builds a one-line summary
 * of label settings, and prints service, second-hand device and stock labels. Each print function
 * switches to the IO dispatcher and reads its settings from Depolar.vt. It then prints and records
 * a journal entry through Depolar.hesap.gunluk. It returns null on success, or the exception
 * message (or the class name if there is no message) on failure.
 */
package dorlelin.etiket

import dorlelin.Depolar
import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import dorlelin.veri.Vt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Etiket boyutları ───────────────────────────────────────────────
/** Etiket boyutları (mm — genişlik x yükseklik). */
val ETIKET_BOYUTLARI: List<Pair<Double, Double>> = listOf(
    50.0 to 30.0,
    50.0 to 40.0,
    40.0 to 30.0,
    50.0 to 25.0,
    58.0 to 40.0,
    60.0 to 40.0,
    100.0 to 50.0,
)

/** Varsayılan servis aksesuar listesi (kullanıcı düzenleyebilir). */
val VARSAYILAN_AKSESUARLAR = listOf(
    "Kılıf", "Şarj aleti", "Kablo", "Kutu", "Kulaklık", "SIM kart", "Hafıza kartı"
)

/**
 * Whole values drop the fraction and others use a decimal comma, so 50.0 gives "50" and 57.5 gives
 * "57,5".
 */
fun mmYaz(d: Double): String =
    if (d % 1.0 == 0.0) d.toInt().toString() else d.toString().replace('.', ',')

fun etiketAyarOzeti(a: EtiketAyar): String {
    // A blank printer name is shown as "varsayılan yazıcı".
    val y = a.yazici.ifBlank { "varsayılan yazıcı" }
    return "Yazıcı: $y · ${mmYaz(a.genMm)}×${mmYaz(a.yukMm)} mm · ${a.kopya} kopya"
}

/** Kullanıcının düzenlediği aksesuar listesi (boşsa varsayılan). */
fun servisAksesuarSecenekleri(vt: Vt): List<String> =
    try { vt.ayar("servis_aksesuarlar")
        ?.let { aksesuarListesi(it).takeIf { l -> l.isNotEmpty() } } ?: VARSAYILAN_AKSESUARLAR
    } catch (e: Exception) { VARSAYILAN_AKSESUARLAR }

/** Servis etiketi: otomatik adet ile baskı; hata olursa mesajı döner. */
internal suspend fun servisEtiketiBas(s: Servis): String? = withContext(Dispatchers.IO) {
    try {
        val ayar = EtiketAyar.oku(Depolar.vt)
        // The copy count comes from the service record, and copy() replaces the stored kopya only
        // for this print.
        val adet = servisEtiketAdedi(s, ayar)
        etiketYazdir(s, ayar.copy(kopya = adet))
        // The journal entry is written only if printing did not throw.
        Depolar.hesap.gunluk("Servis etiketi yazdırıldı", "No ${s.no} · ${s.cihaz} · $adet adet")
        null
    } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
}

/** İkinci el (cihaz) etiketi baskısı. */
internal suspend fun ikinciElEtiketiBas(e: IkinciEl): String? = withContext(Dispatchers.IO) {
    try {
        val ayar = EtiketTuru.IKINCI.ayar(Depolar.vt)
        // As with service labels, the count comes from the device record, not the stored setting.
        val adet = ikinciElEtiketAdedi(e, ayar)
        ikinciElEtiketYazdir(e, ayar.copy(kopya = adet), IkinciElEtiketSecim.oku(Depolar.vt))
        Depolar.hesap.gunluk("Cihaz etiketi yazdırıldı", "${e.kod} · ${e.cihaz} · $adet adet")
        null
    } catch (x: Exception) { x.message ?: x.javaClass.simpleName }
}

/** Ürün (stok) etiketi baskısı. */
internal suspend fun stokEtiketiBas(s: Stok): String? = withContext(Dispatchers.IO) {
    try {
        val ayar = EtiketTuru.STOK.ayar(Depolar.vt)
        // No count is derived here, so the stored ayar.kopya is both printed and logged.
        stokEtiketYazdirSec(s, ayar, StokEtiketSecim.oku(Depolar.vt))
        Depolar.hesap.gunluk("Ürün etiketi yazdırıldı", "${s.kod} · ${s.ad} · ${ayar.kopya} adet")
        null
    } catch (x: Exception) { x.message ?: x.javaClass.simpleName }
}

/**
 * Bir etiket türünün ekrandaki ilk ayarı: kaydedilmiş yazıcı listede varsa ayar olduğu gibi;
 * yoksa [etiketYazicisiTahmin] ile bulunan yazıcı, o da yoksa kaydedilmiş yazıcı adı.
 */
fun etiketAyariOku(vt: Vt, t: EtiketTuru, yaziciListesi: List<String>): EtiketAyar {
    val varsayilan = t.ayar(vt)
    return if (varsayilan.yazici.isNotBlank() && yaziciListesi.contains(varsayilan.yazici)) varsayilan
    else varsayilan.copy(yazici = etiketYazicisiTahmin(yaziciListesi) ?: varsayilan.yazici)
}

/** Ayarı seçili türün anahtarlarına yazar. */
fun etiketAyariniKaydet(vt: Vt, t: EtiketTuru, a: EtiketAyar) = t.kaydet(vt, a)

/** Servis formundaki aksesuar kutularını virgüllü metinden kaydeder; boş liste varsayılana döner. */
fun servisAksesuarSecenekleriYaz(vt: Vt, metin: String) =
    vt.ayarYaz("servis_aksesuarlar", aksesuarListesi(metin).joinToString(", ").ifBlank { null })

/** Yazıcı menüsünün bir satırı: adı ve etiket yazıcısı sayılıp sayılmadığı. */
class YaziciSecenegi(val ad: String, val etiket: Boolean)
