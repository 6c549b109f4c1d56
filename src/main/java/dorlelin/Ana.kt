/*
 * Starts the desktop program: main either hands off to tvAna or opens a Compose application whose
 * window (AnaUygulama) holds Uygulama. Uygulama runs uygulamaAc once on the IO dispatcher and shows a
 * spinner, an error card with recovery options, or the Akis flow, depending on the Acilis result.
 * Akis chooses between the setup wizard, an empty placeholder during automatic login, the login
 * screen and the main Kok screen, reading and writing the shared Oturum state. A separate timed
 * green message lists the items taken over from the older program.
 *
 * Opens the database, builds the stores in dependency order and publishes them on the shared
 * Depolar object. It then starts the background jobs and reports the outcome as an Acilis value. A
 * helper imports earlier-format data into those stores and collects one summary line per part.
 */
package dorlelin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.application

import dorlelin.ekran.Gezinme
import dorlelin.ekran.Kisim
import dorlelin.ekran.Kok
import dorlelin.ekran.ayarlariEskidenAktar
import dorlelin.ekran.gunluguEskidenAktar
import dorlelin.ekran.notlariEskidenAktar
import dorlelin.guncelleme.Guncelleme
import dorlelin.hesap.EskiVeri
import dorlelin.hesap.FirmaDurumu
import dorlelin.hesap.GirisEkrani
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Kullanici
import dorlelin.hesap.KurulumSihirbazi
import dorlelin.hesap.Oturum
import dorlelin.ikinciel.IkinciElDeposu
import dorlelin.kasa.KasaDeposu
import dorlelin.portal.Portal
import dorlelin.servis.ServisDeposu
import dorlelin.stok.StokDeposu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import dorlelin.tasarim.zemin
import dorlelin.tv.tvAna
import dorlelin.veresiye.VeresiyeDeposu
import dorlelin.veri.Vt
import dorlelin.yedek.GeriYuklePenceresi
import dorlelin.yedek.KurtarmaKoduylaAc
import dorlelin.yedek.OtomatikYedek

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import java.io.File

/** Masaüstü girişi — açılışı hazırlar, ardından giriş/kurulum akışını çalıştırır. */
fun main(args: Array<String>) {
    // --tv veya DORLELIN_TV=1 ile TV modu.
    if (args.contains("--tv") || System.getenv("DORLELIN_TV") == "1") {
        // The TV path returns right away, so the desktop application is never started in TV mode.
        tvAna()
        return
    }
    anaUygulama()
}

private fun anaUygulama() = application {
    AnaUygulama()
}

@Composable
fun Uygulama() {
    var acilis by remember { mutableStateOf<Acilis>(Acilis.Aciliyor) }

    // Açılış hazırlığı arka planda.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once while Uygulama stays composed; assigning the result
        // replaces Aciliyor and recomposes into the error or ready branch.
        acilis = withContext(Dispatchers.IO) { uygulamaAc() }
    }

    Box(Modifier.fillMaxSize().zemin(), contentAlignment = Alignment.TopStart) {
        when (val a = acilis) {
            Acilis.Aciliyor -> Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = Renk.altin)
                Text("Açılıyor…", color = Renk.soluk)
            }

            is Acilis.Hata -> Column(
                Modifier.align(Alignment.Center).widthIn(max = 600.dp).kart(Renk.kirmizi).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Remembered inside the Hata branch only, so the restore dialog is closed by
                // default and its own close callback resets the flag at the bottom of this column.
                var geriYukle by remember { mutableStateOf(false) }
                Text("Veriler açılamadı", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Renk.yazi)
                Text(a.mesaj, color = Renk.soluk)
                Text(
                    "Veriler başka bir bilgisayardan kopyalandıysa bu bilgisayarda kurtarma koduyla açılır. " +
                        "Ya da bir yedekten (dosya veya Ay Pro sunucusu) geri yükleyebilirsiniz.",
                    fontSize = 13.sp, color = Renk.soluk,
                )
                KurtarmaKoduylaAc()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    CamDugme("Yedekten geri yükle", Simge.geri, onClick = { geriYukle = true })
                }
                if (geriYukle) GeriYuklePenceresi { geriYukle = false }
            }

            is Acilis.Hazir -> Akis(a.depo)
        }
    }
}

/** Eski programdan veri aktarım mesajının kaç milisaniye görüneceği. */
private const val AKTARIM_MESAJI_MS = 6_000L

@Composable
private fun Akis(depo: HesapDeposu) {
    // Seeded once from the store; afterwards only the setup wizard's finish callback changes it,
    // setting it to true.
    var kurulu by remember { mutableStateOf(depo.kurulumYapildi()) }

    // Kurulum yapılmadıysa eski programdan aktarılabilecek veriyi bul.
    var eski by remember(kurulu) { mutableStateOf(if (!kurulu) EskiVeri.bul() else null) }

    // Girişte sorulmayacaksa ilk aktif yönetici otomatik girilir.
    // "Girişte her zaman sor" açıksa atlama yok — her açılışta giriş ekranı gelir.
    val otomatik: Kullanici? = remember(kurulu) {
        // Picks the first user that is both active and an admin; with no such user, or when the
        // login question is on, otomatik is null and the login screen is shown.
        if (kurulu && !depo.girisSorulsun()) {
            depo.kullanicilar().firstOrNull { it.aktif && it.yonetici }
        } else null
    }
    // Otomatik kullanıcı varsa giriş butonsuz yapılır.
    LaunchedEffect(otomatik) {
        // Skipped when someone is already logged in or after an explicit logout, so a user who
        // signed out is not logged straight back in; the store is told about the login before
        // Oturum.kullanici is set.
        if (otomatik != null && Oturum.kullanici == null && !Oturum.cikildi) {
            depo.girisYapildi(otomatik); Oturum.kullanici = otomatik; depo.gunluk("Giriş yapıldı (otomatik)")
        }
    }

    // Eski programdan otomatik aktarım mesajı (aktarılan parçaları bir süre gösterir).
    var aktarimMesaji by remember { mutableStateOf<String?>(null) }
    // Also fires when setup finishes in this session, because kurulu then changes from false to
    // true.
    LaunchedEffect(kurulu) {
        if (!kurulu) return@LaunchedEffect
        val parcalar = withContext(Dispatchers.IO) { parcalar() }
        if (parcalar.isNotEmpty()) aktarimMesaji = "Eski programdan aktarıldı: " + parcalar.joinToString(", ") + "."
    }
    LaunchedEffect(aktarimMesaji) {
        // Keyed on the message: a new message cancels the running delay and restarts the timer,
        // while setting it to null re-runs the effect with nothing to do.
        if (aktarimMesaji != null) { delay(AKTARIM_MESAJI_MS); aktarimMesaji = null }
    }

    val k = Oturum.kullanici
    when {
        // İlk açılış — kurulum ekranı; tamamlanınca giriş yapılır.
        !kurulu -> key(eski) {
            KurulumSihirbazi(depo, eski,
                { f -> EskiVeri.secilen = f; eski = EskiVeri.bul(f) },
                { u -> Oturum.kullanici = u; depo.gunluk("Giriş yapıldı"); kurulu = true })
        }
        // Otomatik giriş sürüyor — giriş ekranı bir ANLIK bile gelmesin.
        k == null && otomatik != null && !Oturum.cikildi -> Box(Modifier.fillMaxSize())
        // Giriş yapılmamış veya çıkış yapıldı — hesap seçilmeli (giriş ekranı).
        k == null -> GirisEkrani(depo) { u -> Oturum.cikildi = false; Oturum.kullanici = u; depo.gunluk("Giriş yapıldı"); Gezinme.git(Kisim.ANA) }
        // Giriş yapılmış — normal program.
        else -> key(k.id) { Kok(depo) }
    }

    // Eski programdan otomatik aktarım — yeşil mesaj, birkaç saniye sonra kaybolur.
    aktarimMesaji?.let { s ->
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
            // Drawn after the screen branches, so the message sits above them at the bottom
            // center, at most 560 dp wide.
            Box(Modifier.widthIn(max = 560.dp), contentAlignment = Alignment.TopStart) {
                Uyari(s, Renk.yesil)
            }
        }
    }
}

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
