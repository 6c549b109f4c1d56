/*
 * The restore dialog. Step Kaynak picks the source: a .aypy file, the backup server by the firm's
 * phone with an admin's user name and password (portal access), or the server by the account's
 * e-mail and password. A server source lists that shop's backups; picking one downloads it. Step
 * Hazir shows the prepared backup, asks for the key (admin user name and password, or the
 * recovery code) when this computer's key does not open it, and after the confirmation restores
 * it and restarts the program.
 */
package dorlelin.yedek

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Isaret
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.altinFirca
import dorlelin.tasarim.kart
import dorlelin.tv.dosyaSec
import dorlelin.veri.Klasor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Yedekten geri yükleme penceresi. */
@Composable
fun GeriYuklePenceresi(kapat: () -> Unit) {
    // Which step is shown: Kaynak while choosing a source, Hazir once a backup has been prepared,
    // either from a chosen file or from a server row.
    val adim = remember { mutableStateOf<GyAdim>(GyAdim.Kaynak) }
    // 0: dosya, 1: sunucu (telefon + yönetici), 2: sunucu (hesap e-postası)
    var kaynak by remember { mutableStateOf(0) }
    // Phone-route credentials. sunucuKadi also records which route connected, because opening a
    // server backup treats a blank sunucuKadi as the e-mail route.
    val sunucuTel = remember { mutableStateOf("") }
    val sunucuKadi = remember { mutableStateOf("") }
    val sunucuSifre = remember { mutableStateOf("") }
    val eposta = remember { mutableStateOf("") }
    val epostaSifre = remember { mutableStateOf("") }
    // Token of the current server connection. The e-mail route sets it directly, and listing,
    // refreshing and downloading all read it.
    val anahtar = remember { mutableStateOf("") }
    val sunucuListesi = remember { mutableStateOf<List<SunucuYedegi>>(emptyList()) }
    // Sunucuya bağlanıldı mı (liste gösterilsin mi).
    var bagli by remember { mutableStateOf(false) }
    // Key fields of the Hazir step. The server route prefills them from the credentials that
    // connected; the file route leaves whatever they already held.
    val kadi = remember { mutableStateOf("") }
    val kod = remember { mutableStateOf("") }
    // Confirmation checkbox. The restore button stays disabled until it is ticked, and every newly
    // prepared backup resets it to false.
    val onay = remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    val kapsam = rememberCoroutineScope()

    // Runs one background job at a time. A call made while another job is busy is dropped and the
    // old error is cleared. Any exception's message, or its class name when the message is null,
    // becomes hata. mesgul is cleared in every case, so the buttons come back.
    fun calistir(blok: suspend () -> Unit) {
        if (mesgul) return
        hata = null; mesgul = true
        kapsam.launch {
            try { blok() } catch (e: Exception) { hata = e.message ?: e.javaClass.simpleName } finally { mesgul = false }
        }
    }
    // A prepared backup is handed to temizle before going back to the source step; nothing is
    // cleaned when the dialog is already on Kaynak.
    fun kaynagaDon() {
        (adim.value as? GyAdim.Hazir)?.h?.temizle()
        adim.value = GyAdim.Kaynak; hata = null
    }

    // Read once into a local val so the is-checks below can smart-cast it to GyAdim.Hazir and
    // reach its fields.
    val a = adim.value
    Pencere(
        baslik = "Yedekten geri yükle",
        alt = if (a is GyAdim.Hazir) "Yedek hazır" else "Yedeğin nereden alınacağını seçin",
        simge = Simge.geri, renk = Renk.altin, genislik = 520.dp,
        kapat = { if (!mesgul) { kaynagaDon(); kapat() } },
        altKisim = {
            if (a is GyAdim.Hazir) {
                // Back and close are ignored while a job runs.
                CamDugme("Geri", Simge.geri) { if (!mesgul) kaynagaDon() }
                // Enabled only with the confirmation ticked and no job running; the prepared step
                // and both key fields go to the restore call.
                AltinDugme("Geri yükle", Simge.tik, etkin = onay.value && !mesgul) {
                    calistir { geriYuklemeyiBaslat(a, kadi, kod) }
                }
            } else {
                CamDugme("Kapat") { if (!mesgul) kapat() }
            }
        },
    ) {
        if (a is GyAdim.Hazir) {
            Column(Modifier.fillMaxWidth().kart(null, 14.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(a.h.firma.ifBlank { "(firma adı yok)" }, color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // A zaman of the form yyyy-MM-ddTHH:mm:ss is cut to 16 characters and shows as
                // yyyy-MM-dd HH:mm. A missing program entry shows as empty.
                Text("Alındığı zaman: ${a.h.zaman.take(16).replace('T', ' ')} · program ${a.h.bilgi["program"].orEmpty()}",
                    color = Renk.soluk, fontSize = 13.sp)
            }
            // kodGerekli is true when this computer's own key did not open the backup; only then
            // are the key fields asked for.
            if (a.kodGerekli) {
                Text(
                    if (a.epostaIle) "Yedek başka bir bilgisayarda alınmış. Hesap e-postası ve şifresiyle açılmazsa bir yöneticinin kullanıcı adını ve şifresini (ya da kurtarma kodunu) yazın."
                    else "Yedek başka bir bilgisayarda alınmış. Bir yöneticinin kullanıcı adını ve şifresini (ya da kurtarma kodunu) yazın.",
                    color = Renk.soluk, fontSize = 13.sp,
                )
                Alan("Yönetici kullanıcı adı", kadi.value, { kadi.value = it })
                Alan("Şifre ya da kurtarma kodu", kod.value, { kod.value = it }, sifreli = true)
            } else {
                Text("Bu yedek bu bilgisayarın anahtarıyla açılıyor.", color = Renk.yesil, fontSize = 13.sp)
            }
            // Ticking is required for the restore button, and the hint tells the user the current
            // data is moved aside and the program closes.
            Isaret(onay.value, "Şimdiki veriler kenara alınsın, yedek yüklensin",
                "Şimdiki veriler veri klasöründe eski-veri altına taşınır. Ardından program kapanır; yeniden açın.") {
                onay.value = !onay.value
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Dosya", "Sunucu (telefon)", "Sunucu (e-posta)").forEachIndexed { i, s ->
                    Text(s, color = if (kaynak == i) Renk.altinUstu else Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (kaynak == i) altinFirca() else SolidColor(Renk.yuzeyGuclu))
                            .clickable { if (!mesgul) { kaynak = i; bagli = false; hata = null } }
                            .padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            // 0 is the file route, 1 the phone route, and any other value the e-mail route.
            when (kaynak) {
                0 -> {
                    Text("Bir .aypy yedek dosyası seçin (bu bilgisayarın yedekleri: ${Klasor.yedekler.absolutePath}).",
                        color = Renk.soluk, fontSize = 13.sp)
                    AltinDugme("Dosya seç…", Simge.yukle, etkin = !mesgul) {
                        // The picker opens outside calistir; a null result means nothing was
                        // chosen and leaves the dialog as it is.
                        val f = dosyaSec(false, baslangic = Klasor.yedekler, baslik = "Yedek dosyası seç")
                        if (f != null) calistir {
                            // Preparing the file and trying this computer's key run on the IO
                            // dispatcher. An exception in either keeps the dialog on Kaynak and
                            // shows the message.
                            val h = withContext(Dispatchers.IO) { geriYuklemeHazirla(f) }
                            val kendi = withContext(Dispatchers.IO) { geriYuklemeKendiAnahtariAc(h) }
                            onay.value = false
                            adim.value = GyAdim.Hazir(h, kodGerekli = !kendi)
                        }
                    }
                }
                1 -> if (!bagli) {
                    Text("Dükkanın telefonu ile bir yöneticinin kullanıcı adı ve şifresi.", color = Renk.soluk, fontSize = 13.sp)
                    Alan("Firma telefonu", sunucuTel.value, { sunucuTel.value = it })
                    Alan("Yönetici kullanıcı adı", sunucuKadi.value, { sunucuKadi.value = it })
                    Alan("Şifre", sunucuSifre.value, { sunucuSifre.value = it }, sifreli = true)
                    AltinDugme("Bağlan", Simge.sunucu, etkin = !mesgul) {
                        // Clearing the other route's field keeps the route readable later. This
                        // route clears the e-mail, and the e-mail route clears sunucuKadi, whose
                        // blankness marks the e-mail route when a backup is opened.
                        eposta.value = ""
                        // bagli turns true only after the connection call returns; a failure
                        // leaves the form on screen with the error.
                        calistir { sunucuBaglantisiKur(sunucuTel, sunucuKadi, sunucuSifre, anahtar, sunucuListesi); bagli = true }
                    }
                }
                else -> if (!bagli) {
                    Text("Ay Pro hesabının e-postası ve şifresi.", color = Renk.soluk, fontSize = 13.sp)
                    Alan("E-posta", eposta.value, { eposta.value = it })
                    Alan("Şifre", epostaSifre.value, { epostaSifre.value = it }, sifreli = true)
                    AltinDugme("Bağlan", Simge.sunucu, etkin = !mesgul) {
                        // A blank sunucuKadi marks this connection as the e-mail route when a
                        // backup is opened.
                        sunucuKadi.value = ""
                        calistir {
                            // A null sign-in result is turned into an error saying the account has
                            // no backup, so bagli stays false and no list is fetched.
                            anahtar.value = withContext(Dispatchers.IO) { yedekEpostaGirisi(eposta, epostaSifre) }
                                ?: throw YedekHatasi("Bu hesaba bağlı yedek yok.")
                            sunucuListesi.value = withContext(Dispatchers.IO) { yedekEpostaListesi(anahtar) }
                            bagli = true
                        }
                    }
                }
            }
            // The list shows only for the two server routes and only after a successful
            // connection.
            if (kaynak != 0 && bagli) {
                val liste = sunucuListesi.value
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Sunucudaki yedekler (${liste.size})", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("Yenile", color = Renk.altin, fontSize = 13.sp, modifier = Modifier.clickable {
                        // Refresh also goes through calistir, so it is ignored while another job
                        // is busy. It replaces the list with the newly fetched one, using the same
                        // token.
                        calistir { sunucuListesi.value = withContext(Dispatchers.IO) { geriYuklePenceresiListele(anahtar) } }
                    })
                }
                if (liste.isEmpty()) Text("Sunucuda yedek yok.", color = Renk.soluk, fontSize = 13.sp)
                liste.forEach { y ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).kart(null, 12.dp)
                            .clickable {
                                // Opening a row downloads and prepares that backup. The credential
                                // states are passed along so the key fields can be filled from the
                                // route that connected.
                                calistir { sunucuYedeginiAcSecimi(y, anahtar, eposta, epostaSifre, kadi, kod, sunucuSifre, sunucuKadi, onay, adim) }
                            }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Rows without a timestamp show the backup's name instead.
                        Text(y.zaman.take(16).replace('T', ' ').ifBlank { y.ad }, color = Renk.yazi, fontSize = 14.sp)
                        // Size rounds up to whole kilobytes: 0 bytes shows 0 KB, 1 byte shows 1
                        // KB, 1024 shows 1 KB and 1025 shows 2 KB.
                        Text("${(y.boyut + 1023) / 1024} KB", color = Renk.soluk, fontSize = 13.sp)
                    }
                }
            }
        }
        if (mesgul) Text("Bekleyin…", color = Renk.soluk, fontSize = 13.sp)
        // The last job's error stays visible until another job starts, the tab changes or the
        // dialog returns to Kaynak.
        hata?.let { Uyari(it) }
    }
}
