/*
 * Builds the account panel in Compose: one form that switches between sign-up, sign-in and
 * password-reset tabs, and a banner the user can dismiss that asks them to link an account. All
 * form state lives in remembered mutable states inside HesapFormu. Tab clicks go through
 * adimDegistir, and every HesapApi call runs through calistir, which clears messages, sets the
 * busy flag and launches a coroutine. Sign-up and reset take two steps: a successful code request
 * sets kodGitti, which shows the code field and the confirm button. On success the flows save the
 * password with CihazBagi, set the single completion message and, for sign-up and sign-in, call
 * hesapAcildi.
 */
package dorlelin.hesap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dorlelin.ekran.Gezinme
import dorlelin.ekran.YerelAyar
import dorlelin.tasarim.Alan
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiIzgara
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Cip
import dorlelin.tasarim.GozDugmesi
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.tasarim.kart
import dorlelin.yedek.HesapApi

import kotlinx.coroutines.launch

/** Hesap paneli: kayıt / giriş / şifremi unuttum. */
@Composable
fun HesapFormu(hesapAcildi: () -> Unit = {}) {
    val kapsam = rememberCoroutineScope()
    // Read once, on first composition. If the call throws, the value is treated as null, meaning
    // no linked account, so the tabs are shown.
    var kadiKayitli by remember { mutableStateOf(try { HesapApi.kadi() } catch (e: Exception) { null }) }
    var adim by remember { mutableStateOf(HesapAdimi.KAYIT) }
    var kadi by remember { mutableStateOf("") }
    var eposta by remember { mutableStateOf("") }
    var sifre by remember { mutableStateOf("") }
    var sifreGoster by remember { mutableStateOf(false) }
    var kod by remember { mutableStateOf("") }
    // Controls whether the code field and the confirm button are shown. Editing the e-mail resets
    // it, so a new code must be requested for the changed address.
    var kodGitti by remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }
    var not by remember { mutableStateOf<String?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    // Once this is non-null, the whole form shrinks to this one note. No path in this form sets it
    // back to null.
    var bitti by remember { mutableStateOf<String?>(null) }   // ⟶ başarı mesajı

    // Sekme değişince mesajlar ve kod adımı sıfırlanır
    fun adimDegistir(a: HesapAdimi) {
        // Clearing kod and kodGitti stops a code requested on one tab from enabling the confirm
        // button on another. kadi, eposta and sifre are kept across tabs.
        adim = a; hata = null; not = null; kod = ""; kodGitti = false
    }

    // İşi arka planda yürütür: hata mesajını gösterir, meşgul göstergesini yönetir
    fun calistir(blok: suspend () -> Unit) {
        // Messages are cleared and mesgul is set before the coroutine starts, so old messages
        // disappear on the click itself.
        hata = null; not = null; mesgul = true
        kapsam.launch {
            // Any Exception turns into hata. If it has no message, its class simple name is shown
            // instead, for example "IOException". The finally block resets mesgul on both success
            // and failure.
            try { blok() }
            catch (e: Exception) { hata = e.message ?: e.javaClass.simpleName }
            finally { mesgul = false }
        }
    }

    // The panel is checked in this order: the completion note, then an already linked account,
    // then the tabs. The first two end the Column early.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ⟶ Kayıt / giriş / sıfırlama tamamlandıktan sonra TEK bilgi ekranı
        if (bitti != null) {
            BilgiNotu(bitti!!)
            return@Column
        }

        // ⟶ Zaten bağlı → aynı bilgi sunulur (ad, e-posta); "çıkış" yok. Şifre/cihaz gösterilmez.
        if (kadiKayitli != null) {
            // The e-mail comes from HesapApi.eposta() and shows "-" when that returns null.
            BilgiIzgara(listOf(
                "Kullanıcı adı" to kadiKayitli!!,
                "E-posta" to (HesapApi.eposta() ?: "-")
            ))
            BilgiNotu("Aynı kullanıcı adı ve şifreyle sitede ve web sürümünde de giriş yapabilirsiniz.")
            return@Column
        }

        // ⟶ Sekmeler
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Cip("Hesap aç", adim == HesapAdimi.KAYIT, Renk.altin) {
                adimDegistir(HesapAdimi.KAYIT)
            }
            Cip("Hesabım var", adim == HesapAdimi.GIRIS, Renk.altin) {
                adimDegistir(HesapAdimi.GIRIS)
            }
            Cip("Şifremi unuttum", adim == HesapAdimi.SIFRE, Renk.altin) {
                adimDegistir(HesapAdimi.SIFRE)
            }
            // The spinner appears next to the tabs whenever any calistir job is running.
            if (mesgul) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Renk.altin, strokeWidth = 3.dp)
        }

        when (adim) {
            // ── KAYIT: kullanıcı adı + e-posta + şifre → doğrulama kodu → hesabı aç ──
            HesapAdimi.KAYIT -> {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The username is lowercased, keeps only letters, digits, '.' and '_', and is
                    // cut to 24 characters. For example, "Ali Veli!" becomes "aliveli".
                    Alan("Kullanıcı adı", kadi, { kadi = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }.take(24) },
                        Modifier.weight(1f), placeholder = "en az 3 karakter")
                    // The e-mail is trimmed and capped at 120 characters. Any edit hides the code
                    // step again by resetting kodGitti.
                    Alan("E-posta", eposta, { eposta = it.trim().take(120); kodGitti = false },
                        Modifier.weight(1.4f), placeholder = "ornek@mail.com")
                }
                // The password is capped at 100 characters and is not trimmed. sifreGoster is
                // flipped by the eye button and decides whether the field is masked.
                Alan("Şifre", sifre, { sifre = it.take(100) }, Modifier.fillMaxWidth(),
                    placeholder = "en az 8 karakter", sifreli = !sifreGoster,
                    yan = { GozDugmesi(sifreGoster) { sifreGoster = !sifreGoster } })

                if (kodGitti) {
                    // Only digits are kept, up to six. For example, "12a 34" becomes "1234", which
                    // still leaves the confirm button disabled.
                    Alan("E-postaya gelen 6 haneli kod", kod, { kod = it.filter { c -> c.isDigit() }.take(6) },
                        Modifier.fillMaxWidth(), placeholder = "123456")
                }

                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    CamDugme(if (kodGitti) "Kodu yeniden gönder" else "E-postama kod gönder") {
                        // This button is never disabled, so this check stops a second request
                        // while one is still running.
                        if (mesgul) return@CamDugme
                        if (kadi.length < 3) { hata = "Kullanıcı adı en az 3 karakter olmalı."; return@CamDugme }
                        if (!eposta.contains('@') || !eposta.contains('.')) { hata = "E-posta adresi geçersiz."; return@CamDugme }
                        if (sifre.length < 8) { hata = "Şifre en az 8 karakter olmalı."; return@CamDugme }
                        // kodGitti is set only after kayitBaslat returns. If it throws, the code
                        // step stays hidden and the error is shown.
                        calistir {
                            HesapApi.kayitBaslat(eposta)
                            kodGitti = true
                            not = "Kod e-postana gönderildi. Gelen kodu yaz ve ‘Hesabı aç’a bas. (Kod 15 dakika geçerli.)"
                        }
                    }
                    if (kodGitti) {
                        // The button is enabled only when nothing is running and the code has
                        // exactly six digits.
                        AltinDugme("Hesabı aç", Simge.ileri,
                            acik = !mesgul && kod.length == 6) {
                            calistir {
                                val s = HesapApi.kayitTamamla(kadi, eposta, sifre, kod)
                                // The password is saved only after kayitTamamla returns without
                                // throwing.
                                CihazBagi.sifreKaydet(sifre)
                                // The username returned in s.kadi is preferred, and the typed name
                                // is used when it is null.
                                kadiKayitli = s.kadi ?: kadi
                                bitti = "Hesabın hazır! Kullanıcı adın: ${s.kadi ?: kadi}. " +
                                        "Aynı kullanıcı adı ve şifreyle sitede ve web sürümünde de giriş yapabilirsin."
                                hesapAcildi()
                            }
                        }
                    }
                }
            }

            // ── GİRİŞ: kullanıcı adı/e-posta + şifre ──
            HesapAdimi.GIRIS -> {
                BilgiNotu("Daha önce açtığınız hesapla girin. Bu bilgisayar o dükkâna bağlanır; yedekler oraya gider.")
                // This field accepts a username or an e-mail. It is trimmed but, unlike sign-up,
                // not lowercased or filtered. kadi is shared with the sign-up tab, so text typed
                // there carries over.
                Alan("Kullanıcı adı ya da e-posta", kadi, { kadi = it.trim().take(120) }, Modifier.fillMaxWidth())
                Alan("Şifre", sifre, { sifre = it.take(100) }, Modifier.fillMaxWidth(), sifreli = !sifreGoster,
                    yan = { GozDugmesi(sifreGoster) { sifreGoster = !sifreGoster } })
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // The button is enabled when nothing is running, the login text is not blank
                    // and the password is not empty. No minimum length is checked here.
                    AltinDugme("Giriş yap", Simge.ileri, acik = !mesgul && kadi.isNotBlank() && sifre.isNotEmpty()) {
                        calistir {
                            HesapApi.girisTamam(kadi, sifre)
                            CihazBagi.sifreKaydet(sifre)
                            // The username is read back from HesapApi after login, and the typed
                            // text is used if that returns null.
                            kadiKayitli = HesapApi.kadi() ?: kadi
                            bitti = "Bu cihaz hesabına bağlandı. Yedeklerin otomatik, şifrelenerek buluta alınacak."
                            hesapAcildi()
                        }
                    }
                }
            }

            // ── ŞİFREMİ UNUTTUM: e-posta → kod al → kod + yeni şifre → şifreyi yenile ──
            HesapAdimi.SIFRE -> {
                // This field shares eposta and kodGitti with the sign-up tab, and editing it
                // resets the code step in the same way.
                Alan("E-posta", eposta, { eposta = it.trim().take(120); kodGitti = false },
                    Modifier.fillMaxWidth(), placeholder = "hesabı açtığınız e-posta")
                if (kodGitti) {
                    Alan("E-postaya gelen 6 haneli kod", kod, { kod = it.filter { c -> c.isDigit() }.take(6) },
                        Modifier.fillMaxWidth(), placeholder = "123456")
                    // The new password reuses sifre, so text typed on another tab appears here. It
                    // is shown only after a code was sent.
                    Alan("Yeni şifre", sifre, { sifre = it.take(100) }, Modifier.fillMaxWidth(),
                        placeholder = "en az 8 karakter", sifreli = !sifreGoster,
                        yan = { GozDugmesi(sifreGoster) { sifreGoster = !sifreGoster } })
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    CamDugme(if (kodGitti) "Kodu yeniden gönder" else "E-postama kod gönder") {
                        if (mesgul) return@CamDugme
                        if (!eposta.contains('@') || !eposta.contains('.')) { hata = "E-posta adresi geçersiz."; return@CamDugme }
                        calistir {
                            HesapApi.sifreSifirlaBaslat(eposta)
                            kodGitti = true
                            not = "Sıfırlama kodu e-postana gönderildi. Kodu ve yeni şifreyi gir. (Kod 15 dakika geçerli.)"
                        }
                    }
                    if (kodGitti) {
                        AltinDugme("Şifreyi yenile", Simge.ileri,
                            acik = !mesgul && kod.length == 6 && sifre.length >= 8) {
                            calistir {
                                HesapApi.sifreSifirlaTamamla(eposta, kod, sifre)
                                // Unlike the other two flows, this path neither sets kadiKayitli
                                // nor calls hesapAcildi.
                                CihazBagi.sifreKaydet(sifre)
                                bitti = "Şifren yenilendi. Yeni şifreyle yedeklerin otomatik bağlanacak. " +
                                        "Eski şifrenle açılan cihazlar tekrar yedekler için eski/yeni şifreyi ister."
                            }
                        }
                    }
                }
            }
        }

        // The info note is drawn before the error, below whichever tab is active.
        if (not != null) BilgiNotu(not!!)
        if (hata != null) Uyari(hata!!)
    }
}

/** "Hesabı Bağla" kısa notu — hesap yoksa göster, kullanıcı kapatabilir. */
@Composable
fun HesapBaglaNotu() {
    var kapali by remember {
        // The banner counts as dismissed when the stored setting is exactly "1". If reading the
        // setting fails, it also counts as dismissed, so the banner stays hidden.
        mutableStateOf(try { YerelAyar.oku("hesap_notu_kapali") == "1" } catch (e: Exception) { true })
    }
    // Evaluated once per composition lifetime. If the call throws, an account is assumed to exist,
    // which hides the banner.
    val hesapVar = remember { try { HesapApi.var_() } catch (e: Exception) { true } }
    // Either condition is enough to show nothing at all.
    if (kapali || hesapVar) return
    Row(
        modifier = Modifier.fillMaxWidth()
            .kart(Renk.altin, kose = 16.dp).padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Simge.geri, contentDescription = null, modifier = Modifier.size(22.dp), tint = Renk.altin)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("Ay Pro hesabınızı bağlayın", color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Bilgisayar değişse ya da format atılsa, e-posta ve şifrenizle verileriniz tek tıkla geri gelir.",
                color = Renk.soluk, fontSize = 12.sp)
        }
        CamDugme("Sonra") {
            // The local flag hides the banner at once. If writing the setting fails, the error is
            // swallowed and the dismissal is not persisted.
            kapali = true
            try { YerelAyar.yaz("hesap_notu_kapali", "1") } catch (e: Exception) {}
        }
        AltinDugme("Hesabı bağla") {
            // Only sets the navigation flag. The banner itself stays until one of its conditions
            // changes.
            Gezinme.ayarlarAcik = true
        }
    }
}
