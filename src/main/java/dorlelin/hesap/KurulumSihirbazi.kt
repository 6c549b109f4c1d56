/*
 * First-run setup: the firm's details, the first administrator and the recovery code, in three
 * steps. When the older program's database is found (or picked here), its firm card fills the
 * form, its users are carried over with their passwords, and the rest of its data is taken over
 * by the start-up import once setup ends. Finishing writes everything through HesapDeposu, marks
 * setup done and hands the new administrator on as the logged-in user.
 */
package dorlelin.hesap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.GozDugmesi
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

@Composable
fun KurulumSihirbazi(depo: HesapDeposu, eski: EskiVeri?, eskiSecildi: (File) -> Unit, bitti: (Kullanici) -> Unit) {
    var adim by remember { mutableStateOf(0) }
    var hata by remember { mutableStateOf<String?>(null) }
    val eskiFirma = remember(eski) { try { eski?.firma() } catch (e: Exception) { null } }
    val eskiOzet = remember(eski) { try { eski?.ozet() } catch (e: Exception) { null } }
    val eskiKullanicilar = remember(eski) { try { eski?.kullanicilar().orEmpty() } catch (e: Exception) { emptyList() } }
    var firma by remember(eski) { mutableStateOf(eskiFirma ?: depo.firma()) }
    var ad by remember { mutableStateOf("") }
    var kadi by remember { mutableStateOf("") }
    var sifre by remember { mutableStateOf("") }
    var tekrar by remember { mutableStateOf("") }
    var gorunur by remember { mutableStateOf(false) }
    val kod = remember { Sifre.kurtarmaKoduUret() }

    fun eskiSec() {
        val d = FileDialog(null as Frame?, "Eski programın veritabanı (veresiye.db)", FileDialog.LOAD)
        d.isVisible = true
        val f = d.file?.let { File(d.directory, it) } ?: return
        if (EskiVeri.gecerliMi(f)) { hata = null; eskiSecildi(f) } else hata = "Bu dosya eski programın veritabanı değil."
    }

    fun yoneticiDenetle(): Boolean {
        hata = when {
            ad.isBlank() -> "Yönetici adı boş olamaz."
            Sifre.kadiSade(kadi).isEmpty() -> "Kullanıcı adı boş olamaz."
            sifre.length < 4 -> "Şifre en az 4 karakter olmalı."
            sifre != tekrar -> "Şifreler aynı değil."
            else -> null
        }
        return hata == null
    }

    fun bitir() {
        try {
            val yonetici = depo.ekle(Kullanici(ad = ad.trim(), kadi = Sifre.kadiSade(kadi), rol = Rol.YONETICI,
                sifre = Sifre.kayit(sifre), izinler = Izin.entries.toSet()), kurulum = true)
            depo.firmaKaydet(firma)
            // Eski programın kullanıcıları şifreleriyle gelir; aynı kullanıcı adı yeniden eklenmez.
            val alinan = mutableSetOf(yonetici.kadi.lowercase())
            for (k in eskiKullanicilar) {
                val ka = Sifre.kadiSade(k.kadi.ifBlank { k.ad })
                if (ka.isEmpty() || !alinan.add(ka.lowercase())) continue
                try { depo.ekle(k.copy(kadi = ka, sifre = Sifre.kayit(k.sifre)), kurulum = true) } catch (_: Exception) { }
            }
            try { eski?.girisSorulsun() } catch (e: Exception) { null }?.let { depo.girisSorulsunAyarla(it) }
            depo.kurtarmaKaydet(kod)
            depo.yedekKilidi(yonetici, sifre)
            depo.kurulumuBitir()
            depo.girisYapildi(yonetici)
            bitti(yonetici)
        } catch (e: Exception) {
            hata = "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // Üstten hizalı: uyarı ya da güç satırı çıkınca alanlar yerinden oynamaz.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()).padding(top = 60.dp, start = 24.dp, end = 24.dp, bottom = 24.dp).kart(Renk.altin).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Kurulum · ${adim + 1}/3", color = Renk.altin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            when (adim) {
                0 -> {
                    Text("Hoş geldiniz", color = Renk.yazi, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Önce firmanızın bilgileri. Hepsi sonradan Ayarlar › Firma'dan değiştirilebilir.", color = Renk.soluk, fontSize = 13.sp)
                    Alan("Firma adı", firma.ad, { firma = firma.copy(ad = it) }, Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Alan("Yetkili", firma.yetkili, { firma = firma.copy(yetkili = it) }, Modifier.weight(1f))
                        Alan("Telefon", firma.tel, { firma = firma.copy(tel = it) }, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Alan("İl", firma.il, { firma = firma.copy(il = it) }, Modifier.weight(1f))
                        Alan("İlçe", firma.ilce, { firma = firma.copy(ilce = it) }, Modifier.weight(1f))
                    }
                    if (eski != null && eskiOzet != null) {
                        val o = eskiOzet
                        BilgiNotu("Eski programın verisi bulundu: ${o.cari} cari, ${o.hareket} hareket, ${o.kasa} kasa kaydı, " +
                            "${o.stok} ürün, ${o.servis} servis, ${o.ikinciEl} ikinci el cihaz, ${eskiKullanicilar.size} kullanıcı. " +
                            "Kurulum bitince aktarılır.")
                        CamDugme("Başka bir dosya seç", Simge.yukle, bas = { eskiSec() })
                    } else {
                        CamDugme("Eski programın verisini seç", Simge.yukle, bas = { eskiSec() })
                    }
                }
                1 -> {
                    Text("İlk yönetici", color = Renk.yazi, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Programın tüm ayarlarını bu hesap yönetir; personeli sonra ekleyebilirsiniz.", color = Renk.soluk, fontSize = 13.sp)
                    Alan("Ad soyad", ad, { ad = it; hata = null }, Modifier.fillMaxWidth())
                    Alan("Kullanıcı adı", kadi, { kadi = it; hata = null }, Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Alan("Şifre", sifre, { sifre = it; hata = null }, Modifier.weight(1f), gizli = !gorunur,
                            sonEk = { GozDugmesi(gorunur) { gorunur = !gorunur } })
                        Alan("Şifre (tekrar)", tekrar, { tekrar = it; hata = null }, Modifier.weight(1f), gizli = !gorunur,
                            bastikli = { if (yoneticiDenetle()) adim = 2 })
                    }
                    if (sifre.isNotEmpty()) Text("Şifre gücü: " + listOf("", "zayıf", "orta", "iyi", "güçlü")[Sifre.gucu(sifre)],
                        color = if (Sifre.gucu(sifre) >= 3) Renk.yesil else Renk.soluk, fontSize = 12.sp)
                    if (eskiKullanicilar.isNotEmpty())
                        BilgiNotu("Eski programdaki ${eskiKullanicilar.size} kullanıcı da kendi şifreleriyle aktarılacak.")
                }
                else -> {
                    Text("Kurtarma kodu", color = Renk.yazi, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Yönetici şifresi unutulursa ya da veriler başka bilgisayara taşınırsa bu kodla açılır. " +
                        "Yazıp güvenli bir yerde saklayın; bir daha gösterilmez.", color = Renk.soluk, fontSize = 13.sp)
                    Text(kod, color = Renk.altin, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp))
                }
            }
            hata?.let { Uyari(it) }
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                if (adim > 0) CamDugme("Geri", Simge.geri, bas = { hata = null; adim -= 1 })
                when (adim) {
                    0 -> AltinDugme("Devam", Simge.ileri, bas = { hata = null; adim = 1 })
                    1 -> AltinDugme("Devam", Simge.ileri, bas = { if (yoneticiDenetle()) adim = 2 })
                    else -> AltinDugme("Kodu sakladım, bitir", Simge.tik, bas = { bitir() })
                }
            }
        }
    }
}
