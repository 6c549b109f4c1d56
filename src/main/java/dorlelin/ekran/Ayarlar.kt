/*
 * A Compose settings section edits the company record read from HesapDeposu, then offers an
 * optional account form. One state keeps the loaded company as the baseline and another holds the
 * edited copy. The form reports edits through firmaDegisti, while Vazgeç and Kaydet act on both
 * states and on the message, which is a text paired with an error flag.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.hesap.Firma
import dorlelin.hesap.FirmaFormu
import dorlelin.hesap.HesapDeposu
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.BilgiNotu
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.vector.ImageVector
import dorlelin.Depolar
import dorlelin.etiket.EtiketAyarlari
import dorlelin.servis.ServisMesajAyarlari
import dorlelin.tasarim.SimgeDugme
import dorlelin.tasarim.SimgeKutusu
import dorlelin.tasarim.Tema
import dorlelin.tasarim.altinFirca
import dorlelin.yedek.YedekAyari
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import dorlelin.goreliZaman
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Oturum
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.Avatar
import dorlelin.tasarim.Rozet
import dorlelin.hesap.Izin
import dorlelin.hesap.Rol
import dorlelin.hesap.Sifre
import dorlelin.hesap.SifreGucu
import dorlelin.tasarim.Alan
import dorlelin.tasarim.Cip
import dorlelin.tasarim.kart
import dorlelin.tasarim.*
import dorlelin.portal.Bildirim
import dorlelin.tasarim.TemaSecimi
import dorlelin.uzak.UzakAna
import dorlelin.uzak.UzakAyar
import kotlin.math.abs
import kotlin.Pair
import androidx.compose.foundation.layout.RowScope

@Composable
private fun FirmaAyarlari(depo: HesapDeposu) {
    // Because of remember, depo.firma() is read only on first composition, so later store changes
    // appear only if this state is reassigned.
    val ilk = remember { mutableStateOf(depo.firma()) }
    val f = remember { mutableStateOf(firmaAyarlariIlkOku(ilk)) }
    val mesaj = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val mesajDurum = firmaAyarlariMesajOku(mesaj)
    // Hatasız mesaj 3 sn sonra kendiliğinden silinir
    LaunchedEffect(mesajDurum) {
        // The effect restarts whenever the message changes, so a newer message cancels the pending
        // 3000 ms wait.
        val m = firmaAyarlariMesajOku(mesaj)
        if (m != null && !m.second) { delay(3000); firmaAyarlariMesajYaz(mesaj, null) }
    }

    FirmaFormu(firmaAyarlariFOku(f), { firmaAyarlariFirmaDegisti(f, mesaj, it) }, true)

    // Durum mesajı — boşsa hiç yer kaplamaz
    firmaAyarlariMesajOku(mesaj)?.let { (m, hata) ->
        Uyari(m, if (hata) Renk.kirmizi else Renk.yesil)
    }

    // Buttons are packed to the right edge with 10 dp gaps, so Kaydet keeps its place whether or
    // not Vazgeç is shown.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
        // Vazgeç appears only while the edited company is not equal to the baseline.
        if (firmaAyarlariFOku(f) != firmaAyarlariIlkOku(ilk))
            CamDugme("Vazgeç", onClick = { firmaAyarlariGeriAl(ilk, f, mesaj) })
        AltinDugme("Kaydet", Simge.tik, onClick = { firmaAyarlariKaydet(depo, f, mesaj, ilk) })
    }

    // ── Ay Pro hesabı — isteğe bağlı ─────────────────────────────────────────
    BolumEtiketi("Ay Pro hesabı (isteğe bağlı)")
    BilgiNotu(
        "Kullanıcı adı, e-posta ve şifreyle açılan hesap; sitede ve web " +
            "sürümünde de geçerli olacak. Programı kullanmak için gerekmez, " +
            "mevcut kayıtlarınıza dokunmaz.",
    )
}

/*
 * Defines the settings sections in a fixed order, each with a title, a one-line description and an
 * icon.
 */
/**
 * simge is a function rather than a value, so the icon is taken from Simge only when it is called,
 * and it may be null.
 */
private enum class AyarBolumu(val ad: String, val aciklama: String, val simge: () -> ImageVector?) {
    FIRMA("Firma bilgileri", "Fiş, ekstre, etiket ve pazar yerinde kullanılır.", { Simge.magaza2 }),
    KULLANICI("Kullanıcılar", "Her çalışan kendi hesabıyla girer; kim ne yaptı günlükte görünür.", { Simge.kisiler }),
    SIFREM("Şifrem", "Kendi şifrenizi değiştirin.", { Simge.anahtar }),
    ETIKET("Etiket", "Etiket yazıcısı, ölçü ve servis etiketinde yazanlar.", { Simge.yazdir }),
    SERVIS("Servis mesajları", "Müşteriye giden WhatsApp mesaj şablonları.", { Simge.whatsapp }),
    GORUNUM("Görünüm", "Tema ve yazı büyüklüğü (bu bilgisayara özel).", { Simge.gunes }),
    YEDEK("Yedekleme", "Otomatik yedek, Ay Pro sunucusu ve geri yükleme.", { Simge.sunucu }),
    GUVENLIK("Güvenlik", "Veri şifreleme ve yedek kilidi.", { Simge.kalkan }),
    /**
     * Declaration order sets each ordinal and the order of entries, so moving a line reorders
     * anything that iterates them.
     */
    KAYITLAR("Kayıtlar", "Yapılan işlemlerin listesi (işlem günlüğü).", { Simge.liste }),
}

/*
 * Renders the body of the settings window as one row: a navigation column built from the given
 * section list and a scrolling page column for the selected section. Which section is selected
 * lives in the caller's MutableState. Clicking an entry writes to that state, and recomposition
 * then moves the highlight and swaps the header and page on the right. The account store passed in
 * goes only to the pages that need it, while the label page reads its store from Depolar.
 */
/** Ayarlar penceresi: ekranın üstünde yarı saydam örtünün ortasında açılır; Esc ya da çarpı kapatır. */
@Composable
fun AyarlarPenceresi(depo: HesapDeposu, onKapat: () -> Unit) {
    val bolum = remember { mutableStateOf(AyarBolumu.FIRMA) }
    Dialog(onDismissRequest = onKapat, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
            AyarlarIcerigi(AyarBolumu.entries, bolum, depo, onKapat)
        }
    }
}

// Content of the settings window: a side list of sections on the left and the page of the
// chosen section on the right.
@Composable
private fun AyarlarIcerigi(
    bolumler: List<AyarBolumu>,
    bolum: MutableState<AyarBolumu>,
    depo: HesapDeposu,
    kapat: () -> Unit
) {
    // One shape is shared by shadow, clip and border so their outlines match. Clip comes after
    // shadow, so the shadow is still drawn outside the rounded edge.
    val sekil = RoundedCornerShape(24.dp)
    // The width is fixed at 1120 dp, and the height follows the content but stays between 560 and
    // 800 dp. The border is faint white in the dark theme and Renk.cizgi otherwise.
    Row(
        Modifier
            .width(1120.dp)
            .heightIn(min = 560.dp, max = 800.dp)
            .shadow(40.dp, sekil)
            .clip(sekil)
            .background(Brush.verticalGradient(listOf(Renk.pencere1, Renk.pencere2)))
            .border(1.dp, if (Tema.koyu) Color.White.copy(alpha = .11f) else Renk.cizgi, sekil),
        verticalAlignment = Alignment.Top
    ) {
        // The navigation column is a fixed 290 dp and fills the row's height, so the page column
        // gets the remaining 830 dp.
        Column(
            Modifier.width(290.dp).fillMaxHeight().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                Modifier.padding(start = 4.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SimgeKutusu(Simge.ayarlar, Kisim.ANA.renk, boyut = 44.dp, renk2 = Kisim.ANA.renk2)
                Column {
                    Text("Ayarlar", color = Renk.yazi, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Ay Pro Portal · v2.2.2", color = Renk.soluk, fontSize = 12.sp)
                }
            }
            // Entries keep the order of bolumler. An entry is highlighted when it equals the
            // current state value. If the list lacks that value, nothing is highlighted, yet its
            // page still shows on the right.
            bolumler.forEach { b ->
                val secili = b == bolum.value
                // The selected entry gets a 9% tint of the text colour and a gold border at 45%
                // alpha. Others get 3.5% and a transparent border of the same 1 dp width, so
                // selecting an entry never shifts the layout.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Renk.yazi.copy(alpha = if (secili) .09f else .035f))
                        .border(1.dp, if (secili) Renk.altin.copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { bolum.value = b }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (secili) altinFirca() else SolidColor(Renk.yuzeyGuclu)),
                        Alignment.Center
                    ) {
                        b.simge()?.let { Icon(it, null, Modifier.size(17.dp), tint = if (secili) Renk.altinUstu else Renk.soluk) }
                    }
                    // The weight lets the text take whatever width the icon leaves. Both lines are
                    // limited to one line, and only the description is ellipsized.
                    Column(Modifier.weight(1f)) {
                        Text(b.ad, color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(b.aciklama, color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // The scroll state is remembered at this call site, so switching sections keeps the
        // current scroll position instead of returning to the top.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(bolum.value.ad, color = Renk.yazi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(bolum.value.aciklama, color = Renk.soluk, fontSize = 13.sp)
                }
                // This button only calls kapat. Actually closing the window is up to the caller.
                SimgeDugme(Simge.carpi, "Kapat", boyut = 36.dp, onClick = { kapat() })
            }
            // Each section maps to exactly one page. The password, company, user and security
            // pages receive depo. A new AyarBolumu value needs its own branch here before it shows
            // any page.
            when (bolum.value) {
                AyarBolumu.SIFREM -> SifremAyari(depo)
                AyarBolumu.GORUNUM -> GorunumAyari()
                AyarBolumu.FIRMA -> FirmaAyarlari(depo)
                AyarBolumu.ETIKET -> EtiketAyarlari(Depolar.vt)
                AyarBolumu.SERVIS -> ServisMesajAyarlari()
                AyarBolumu.KULLANICI -> KullaniciAyarlari(depo)
                AyarBolumu.YEDEK -> YedekAyari()
                AyarBolumu.GUVENLIK -> GuvenlikAyari(depo)
                AyarBolumu.KAYITLAR -> KayitlarAyari()
            }
        }
    }
}

/*
 * Renders the user settings panel: the accounts from HesapDeposu are listed on the left, and the
 * right column holds an editor for the selected account or for a new draft. A password dialog can
 * be opened over both. All state lives in remembered Compose variables. liste is a cached copy of
 * depo.kullanicilar() and is read again after saves, password changes and editor refresh
 * callbacks. seciliId and yeni together decide what the editor shows. Saves are checked here
 * before depo.kullaniciEkle or kullaniciGuncelle is called, and each outcome is reported through
 * bilgi, a short-lived message shown under the list.
 */
// User settings: account list on the left, editor of the selected account on the right,
// and the switch that decides whether a user is asked for at startup.
@Composable
private fun KullaniciAyarlari(depo: HesapDeposu) {
    // liste is only a snapshot and does not follow the store, so every path that changes accounts
    // must assign it again.
    val listeS = remember { mutableStateOf(depo.kullanicilar()) }; var liste by listeS
    var giris by remember { mutableStateOf(depo.girisSorulsun()) }
    // The panel starts on the signed-in user from Oturum if there is one, otherwise on the first
    // listed account. With no session and an empty list this is null, and the right column stays
    // empty.
    val seciliIdS = remember { mutableStateOf(Oturum.kullanici?.id ?: liste.firstOrNull()?.id) }; var seciliId by seciliIdS
    val yeniS = remember { mutableStateOf(false) }; var yeni by yeniS
    // When this is non-null, it holds the account whose password dialog is drawn at the bottom.
    val sifreSifirlaS = remember { mutableStateOf<Kullanici?>(null) }; var sifreSifirla by sifreSifirlaS
    val bilgiS = remember { mutableStateOf<String?>(null) }; var bilgi by bilgiS

    fun tazele() { liste = depo.kullanicilar() }

    // The info message disappears on its own after a while
    LaunchedEffect(bilgi) {
        if (bilgi != null) {
            // The effect is keyed on bilgi, so a different message restarts the 3.5-second
            // countdown.
            delay(3500L)
            bilgi = null
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(0.95f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AltinDugme("Yeni kullanıcı", Simge.ekle, modifier = Modifier.fillMaxWidth()) {
                // Clearing seciliId makes the next save an insert, because the save lambda tests
                // seciliId == null to choose kullaniciEkle.
                yeni = true
                seciliId = null
            }
            liste.forEach { k ->
                val secili = !yeni && k.id == seciliId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Renk.yazi.copy(alpha = if (secili) 0.08f else 0.035f))
                        .border(1.dp, if (secili) Renk.altin.copy(alpha = 0.5f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable {
                            yeni = false
                            seciliId = k.id
                        }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The last argument is true for inactive accounts.
                    Avatar(k.basHarfler, 38.dp, k.renkler, !k.aktif)
                    Column(Modifier.weight(1f)) {
                        Text(k.ad, color = if (k.aktif) Renk.yazi else Renk.soluk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val son = goreliZaman(k.sonGiris)
                        // goreliZaman can return an empty string, and then the "son giriş" suffix
                        // is left off.
                        Text("@" + k.kadi + (if (son.isNotEmpty()) " · son giriş $son" else ""), color = Renk.soluk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    when {
                        !k.aktif -> Rozet("Pasif", Renk.soluk)
                        k.yonetici -> Rozet("Yönetici", Renk.altin)
                        else -> Rozet("Personel", Color(0xFF60A5FA))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            AnahtarSatiri(
                "Açılışta kullanıcı sorulsun",
                if (giris) "Program açılınca kullanıcı seçilir, şifre girilir" else "Kapalı: program yönetici olarak açılır",
                giris,
                Modifier.fillMaxWidth()
            ) {
                // The store is written first. The local switch flips only if that call did not
                // throw, so the switch never shows a value that failed to save.
                try {
                    depo.girisSorulsunAyarla(!giris)
                    giris = !giris
                } catch (e: Exception) {
                    bilgi = "Kaydedilemedi: " + e.message
                }
            }
            bilgi?.let { Uyari(it, Renk.yesil) }
        }
        Column(Modifier.weight(1.3f)) {
            // k is null both for a new draft and when seciliId matches no listed account, but only
            // the draft case opens the editor.
            val k = if (yeni) null else liste.firstOrNull { it.id == seciliId }
            if (yeni || k != null) {
                // A new key per account resets the editor's state
                key(if (yeni) -1L else k!!.id) {
                    KullaniciDuzenle(
                        depo, k, liste,
                        { g, y -> kullaniciAyarlariKaydedildi(depo, listeS, yeniS, seciliIdS, bilgiS, g, y) },
                        {
                            // On cancel of a draft, the first account is selected again, so the
                            // right column is not left empty while accounts exist.
                            yeni = false
                            if (seciliId == null) {
                                seciliId = liste.firstOrNull()?.id
                            }
                        },
                        { kullaniciAyarlariSifreSifirla(sifreSifirlaS, it) },
                        { tazele() }
                    )
                }
            }
        }
    }

    // The dialog is drawn after the Row, outside both columns. Closing it only clears
    // sifreSifirla, while a success also reloads liste and names the changed login.
    sifreSifirla?.let { k1 ->
        SifreBelirlePenceresi(
            depo, k1,
            { sifreSifirla = null },
            { kullaniciAyarlariSifreBelirlendi(k1, sifreSifirlaS, depo, listeS, bilgiS) }
        )
    }
}

/*
 * Renders a Compose form that either creates an account or edits an existing one through
 * HesapDeposu. Remembered local state holds the typed fields, the chosen role and the permission
 * set. A LaunchedEffect keyed on the name refills the username until the user types one. Saving
 * calls kullaniciEkle or kullaniciGuncelle, then reports the matching entry from the passed list
 * through kaydedildi. Any exception message from a store call is kept in hata and shown as an
 * Uyari above the buttons.
 */
/**
 * Kullanici olusturma/duzenleme formu: avatarli baslik, ad/kullanici adi, yeni kullanicida sifre,
 * rol ve personel izinleri, Vazgec / Kaydet dugmeleri.
 */
@Composable
private fun KullaniciDuzenle(
    depo: HesapDeposu, k: Kullanici?, liste: List<Kullanici>,
    kaydedildi: (Kullanici, Boolean) -> Unit, vazgec: () -> Unit,
    sifreSifirla: (Kullanici) -> Unit,
    durumDegisti: () -> Unit,
) {
    // A null k selects create mode, which decides the initial defaults, the password fields, the
    // header texts and which store call kaydet makes.
    val yeniMi = k == null
    val adS = remember { mutableStateOf(k?.ad ?: "") }; var ad by adS
    val kadiS = remember { mutableStateOf(k?.kadi ?: "") }; var kadi by kadiS
    // Editing starts with this flag true, so the name-derived username never overwrites an
    // existing one; in create mode it becomes true on the first edit of the username field.
    val kadiElleS = remember { mutableStateOf(!yeniMi) }; var kadiElle by kadiElleS
    val rolS = remember { mutableStateOf(k?.rol ?: Rol.PERSONEL) }; var rol by rolS
    // A new personnel account starts with only SATIS; an existing user's set is taken unchanged.
    val izinlerS = remember { mutableStateOf(k?.izinler ?: setOf(Izin.SATIS)) }; var izinler by izinlerS
    val sifreS = remember { mutableStateOf("") }; var sifre by sifreS
    val tekrarS = remember { mutableStateOf("") }; var tekrar by tekrarS
    // Holds the message of the last failed store call; within this form it is only set, never
    // reset to null.
    val hataS = remember { mutableStateOf<String?>(null) }; var hata by hataS

    // Kullanici adi elle degistirilmediyse adin ilk kelimesinden turetilir
    LaunchedEffect(ad) { if (!kadiElle) kadi = Sifre.kadiSade(ad.trim().split(Regex("\\s+")).firstOrNull().orEmpty()) }

    // True when the signed-in user is the one being edited, and also when both ids are null, as
    // with create mode and no session; it hides the active toggle and is passed to
    // kullaniciGuncelle.
    val ben = Oturum.kullanici?.id == k?.id

    // An update passes null in the password slot and never sends sifre or tekrar. The callback
    // gets the list entry with the returned id rather than kaydi itself, so if liste has no such
    // id, nothing is reported.
    fun kaydet() = kullaniciDuzenleKaydet(liste, yeniMi, k, ben, depo, kaydedildi, hataS, adS, kadiS, sifreS, tekrarS, rolS, izinlerS)

    Column(
        Modifier.fillMaxWidth()
            .kart(null, 20.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Avatar onizlemesi canli form verisinden uretilir; pasif hesap soluk gosterilir.
            val ornek = Kullanici(k?.id ?: 1L, ad.ifBlank { "Yeni" }, kadi, rol, "", emptySet())
            Avatar(
                basHarf = ornek.basHarfler,
                boyut = 52.dp,
                renkler = ornek.renkler,
                soluk = k != null && !k.aktif,
            )
            Column(Modifier.weight(1f)) {
                Text(if (yeniMi) "Yeni kullanıcı" else k!!.ad,
                    color = Renk.yazi, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (yeniMi) "Personel ya da yönetici hesabı" else "@${k!!.kadi}" + if (ben) " · siz" else "",
                    color = Renk.soluk, fontSize = 12.sp)
            }
            // Sifre sifirlama yalniz mevcut kullanici duzenlenirken gosterilir.
            if (k != null) {
                CamDugme("Şifre sıfırla", Simge.anahtar, onClick = { sifreSifirla(k) })
                // Kullanici kendi hesabini pasif yapamaz.
                if (!ben) {
                    CamDugme(if (k.aktif) "Pasif yap" else "Etkinleştir") {
                        // durumDegisti runs only if kullaniciAktifSet does not throw; the new
                        // value is the negation of k.aktif as captured in this composition.
                        kullaniciDuzenleAktifDegistir(k, depo, durumDegisti, liste, hataS)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Alan("Adı soyadı", ad, { kullaniciDuzenleAdDegisti(adS, it) }, Modifier.weight(1f))
            // Setting kadiElle here stops the LaunchedEffect from replacing the username on later
            // name changes.
            Alan("Kullanıcı adı", kadi, { kullaniciDuzenleKadiDegisti(kadiS, kadiElleS, it) }, Modifier.weight(1f))
        }
        if (yeniMi) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Alan("Şifre", sifre, { sifre = it }, Modifier.weight(1f), sifre = true)
                Alan("Şifre (tekrar)", tekrar, { tekrar = it }, Modifier.weight(1f), sifre = true)
            }
            // The strength meter appears only once at least one character is typed.
            if (sifre.isNotEmpty()) SifreGucu(sifre, Modifier.fillMaxWidth())
        }

        BolumEtiketi("Rol")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Cip("Yönetici — her şey açık", etkin = rol == Rol.YONETICI, etki = Renk.altinKoyu) { rol = Rol.YONETICI }
            Cip("Personel — izinleri seç", etkin = rol == Rol.PERSONEL, etki = Renk.mavi) { rol = Rol.PERSONEL }
        }

        // Choosing YONETICI hides the toggles but leaves izinler untouched, and that set is still
        // sent to the store on save.
        if (rol == Rol.YONETICI) {
            BilgiNotu("Yönetici programın tüm bölümlerine girer; kullanıcıları ve firma bilgilerini yönetir.")
        } else {
            // Personel icin her izin ayri bir anahtarla acilip kapatilir.
            BolumEtiketi("İzinler")
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Izin.entries.forEach { izin ->
                    AnahtarSatiri(izin.ad, izin.aciklama, izin in izinler, Modifier.fillMaxWidth()) {
                        // Builds a new set rather than mutating it, so the state assignment is
                        // seen and recomposes the toggles.
                        kullaniciDuzenleIzinDegistir(izin, izinlerS)
                    }
                }
            }
        }

        hata?.let { Uyari(it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only calls vazgec; no typed value is written to the store.
            CamDugme("Vazgeç") { vazgec() }
            AltinDugme(if (yeniMi) "Ekle" else "Kaydet", Simge.tik, onClick = { kaydet() })
        }
    }
}

/*
 * Shows a dialog in which an admin types a new password twice for one user; pressing Kaydet checks
 * the trimmed inputs and only hands them to the HesapDeposu when both checks pass.
 */
/* ----- Manuel şifre verme ------------------------- */

@Composable
private fun SifreBelirlePenceresi(
    depo: HesapDeposu, k: Kullanici, kapat: () -> Unit, bitti: () -> Unit
) {
    // Both fields and the error live in remembered state, so typed text survives recomposition for
    // as long as the dialog stays on screen.
    val yeniS = remember { mutableStateOf("") }; val yeni by yeniS
    val tekrarS = remember { mutableStateOf("") }; val tekrar by tekrarS
    val hataS = remember { mutableStateOf<String?>(null) }; val hata by hataS

    Pencere("Şifre sıfırla", "${k.ad} (@${k.kadi}) için yeni şifre",
        Simge.anahtar, Color(0xFFD99A3A), 480.dp, onKapat = kapat,
        butonlar = { SifreBelirlePenceresiDugmeler(kapat, depo, k, bitti, yeniS, hataS, tekrarS) }
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Admin şifreleri saklamaz; bu şifre geri okunamaz, yalnızca yenisiyle değiştirilebilir.",
                color = Palet.metinIkincil, fontSize = 11.sp, lineHeight = 15.sp)
            AlanEtiket("Yeni şifre")
            Metin(yeni, { sifreBelirlePenceresiYeniDegisti(yeniS, hataS, it) }, placeholder = "En az 4 karakter", gizli = true)
            AlanEtiket("Şifre (tekrar)")
            Metin(tekrar, { sifreBelirlePenceresiTekrarDegisti(tekrarS, hataS, it) }, placeholder = "Aynısını yaz", gizli = true)
            // An error stays visible while the fields are edited and changes only on the next
            // Kaydet press.
            hata?.let { Text(it, color = Palet.kirmiziMetin, fontSize = 12f.sp) }
        }
    }
}

/*
 * Renders the account settings block where the signed-in user sees a profile card and changes
 * their password. SifremAyari keeps the three password fields, a visibility flag and a status
 * message in remembered state. On submit it passes all of them to sifreDegistir. The message is a
 * text paired with an error flag that picks its colour.
 */
@Composable
private fun SifremAyari(depo: HesapDeposu) {
    // Without a signed-in user the composable returns before drawing anything, so k is non-null in
    // every callback below.
    val k = Oturum.kullanici ?: return
    val eski    = remember { mutableStateOf("") }
    val yeni    = remember { mutableStateOf("") }
    val tekrar  = remember { mutableStateOf("") }
    val goster  = remember { mutableStateOf(false) }
    // Holds the text to show and whether it is an error; null hides the notice entirely.
    val mesaj   = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // The button and the repeat field's submit action both go through this one function, so they
    // act on the same state objects.
    fun degistir() = sifremAyariDegistir(depo, k, mesaj, eski, yeni, tekrar)

    // Kullanıcı kartı
    Row(Modifier.fillMaxWidth().kart(null, 18.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(k.basHarfler, 48.dp, k.renkler)
        Column(horizontalAlignment = Alignment.Start) {
            Text(k.ad, color = Renk.yazi, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("@${k.kadi} · ${k.rol.ad}", color = Renk.soluk, fontSize = 12.sp)
        }
    }

    // Şifre değiştir kartı
    Column(Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only this field's icon toggles goster, but the flag masks or reveals all three fields at
        // once.
        Alan(etiket = "Şu anki şifre", deger = eski.value, degisti = { eskiDegisti(eski, mesaj, it) },
            modifier = Modifier.fillMaxWidth(), parola = !goster.value, onIkonTik = { gosterIcerik(goster) })

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Alan("Yeni şifre", deger = yeni.value, degisti = { yeniDegisti(yeni, mesaj, it) },
                modifier = Modifier.weight(1f), parola = !goster.value)
            Alan("Yeni şifre (tekrar)", deger = tekrar.value, degisti = { tekrarDegisti(tekrar, mesaj, it) },
                modifier = Modifier.weight(1f), parola = !goster.value, onSubmit = { degistir() })
        }

        // Şifre gücü göstergesi
        if (yeni.value.isNotEmpty()) {
            // The strength meter appears only once the new password has text, so an empty field
            // shows no meter.
            SifreGucu(yeni.value, Modifier.fillMaxWidth())
        }

        // The pair is destructured: true selects red, false selects green.
        mesaj.value?.let { (m, hata) ->
            Uyari(m, if (hata) Renk.kirmizi else Renk.yesil)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            AltinDugme("Şifreyi değiştir", Simge.tik, onClick = { degistir() })
        }
    }
}

// Şifrem alanlarından biri değişince eski sonuç mesajı silinir.
private fun eskiDegisti(eski: MutableState<String>, mesaj: MutableState<Pair<String, Boolean>?>, it: String) {
    sifremAyariEskiYaz(eski, it); sifremAyariMesajYaz(mesaj, null)
}

private fun yeniDegisti(yeni: MutableState<String>, mesaj: MutableState<Pair<String, Boolean>?>, it: String) {
    sifremAyariYeniYaz(yeni, it); sifremAyariMesajYaz(mesaj, null)
}

private fun tekrarDegisti(tekrar: MutableState<String>, mesaj: MutableState<Pair<String, Boolean>?>, it: String) {
    sifremAyariTekrarYaz(tekrar, it); sifremAyariMesajYaz(mesaj, null)
}

private fun gosterIcerik(goster: MutableState<Boolean>) {
    sifremAyariGosterYaz(goster, !sifremAyariGoster(goster))
}

/*
 * Renders the appearance and notification settings, where each chip or switch writes its choice
 * into shared objects (Tema, Bildirim, UzakAyar). Theme and scale choices are also saved to
 * YerelAyar under the keys "tema" and "olcek". Each switch keeps its own remembered state: it is
 * seeded from its shared object once, and every toggle flips that state and then copies it back.
 */
// Lays out the theme, text scale and notification settings rows.
@Composable
private fun GorunumAyari() {
    BolumEtiketi("Tema")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per TemaSecimi entry; the chip is selected when it equals Tema.secim, and the
        // choice is saved by its enum name.
        TemaSecimi.entries.forEach { t ->
            val ad = t.ad
            Cip(ad, Tema.secim == t, Renk.altinKoyu) {
                Tema.secim = t
                YerelAyar.yaz("tema", t.name)
            }
        }
    }
    BolumEtiketi("Yazı ve düğme büyüklüğü")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(0.9f to "Küçük", 1f to "Normal", 1.12f to "Büyük",
            1.25f to "Çok büyük").forEach { (o, ad) ->
            val secim = Tema.olcek
            // The scale is a float, so selection uses a 0.01 tolerance instead of exact equality:
            // with olcek at 1.12, only "Büyük" matches, since its neighbours differ by 0.12 and
            // 0.13.
            Cip(ad, abs(secim - o) < 0.01f, Renk.altinKoyu) {
                Tema.olcek = o
                // The scale is saved as float text, for example "1.25".
                YerelAyar.yaz("olcek", o.toString())
            }
        }
    }
    BolumEtiketi("Bildirimler")
    // remember reads Bildirim.koseAcik only on first composition; after that, the local state
    // drives the switch.
    var kose by remember { mutableStateOf(Bildirim.koseAcik) }
    AnahtarSatiri("Bireysel mesajda köşe bildirimi ve ses",
        "Kapalıyken yalnız simge yanıp söner, sayı görünür. Genel oda bildirim vermez.",
        kose, Modifier.fillMaxWidth(), onDegistir = {
            kose = !kose
            Bildirim.koseAcik = kose
        })
    var uzakBildirim by remember { mutableStateOf(UzakAyar.bildirim) }
    AnahtarSatiri("Uzaktan bağlantı isteğinde bildirim ve ses",
        "Biri bu bilgisayara bağlanmak isteyince köşe bildirimi ve ses çıkar. İzin penceresi her durumda açılır.",
        uzakBildirim, Modifier.fillMaxWidth(), onDegistir = {
            uzakBildirim = !uzakBildirim
            UzakAyar.bildirim = uzakBildirim
        })
    // Turning permission on starts nothing; only switching it off calls UzakAna.durdur, and it
    // does so after UzakAyar.izin is updated.
    var uzakIzin by remember { mutableStateOf(UzakAyar.izin) }
    AnahtarSatiri("Uzaktan bağlantı vermeye izin ver",
        "Kapalıyken bu bilgisayar için bağlantı kodu açılamaz. Başka bilgisayara bağlanmak her zaman serbest.",
        uzakIzin, Modifier.fillMaxWidth(), onDegistir = {
            uzakIzin = !uzakIzin
            UzakAyar.izin = uzakIzin
            // Withdrawing permission also stops any running remote session.
            if (!uzakIzin) UzakAna.durdur()
        })
}

/*
 * Renders two stacked cards in a settings screen: one explains that the database is encrypted and
 * shows the data folder's full path, the other explains how backups are locked. Both cards are
 * emitted straight into the caller's layout, so their spacing and order depend on the parent
 * container. A remembered boolean flag resets itself to false two seconds after it becomes true.
 */
@Composable
private fun GuvenlikAyari(depo: HesapDeposu) {
    val baglantiKodu = remember { mutableStateOf<String?>(null) }
    val kopyalandi = remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so it restarts whenever the value changes. When the flag is
    // true it waits 2000 ms and then sets it back to false. That change relaunches the effect,
    // which now does nothing.
    androidx.compose.runtime.LaunchedEffect(kopyalandi.value) {
        if (kopyalandi.value) {
            kotlinx.coroutines.delay(2000)
            kopyalandi.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().kart(Renk.yesil, 18.dp).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Simge.kalkan, null, tint = Renk.yesil, modifier = Modifier.size(22.dp))
            Text("Veritabanı şifreli", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
        Text("Veriler ChaCha20 ile şifrelenir. Anahtar bu Windows kullanıcısına bağlı saklanır; dosyayı başka bilgisayara kopyalayan okuyamaz. Bilgisayar değişirse yedek, yönetici kullanıcı adı ve şifresiyle açılır.",
            color = Renk.soluk, fontSize = 13.sp)
        // The absolute path of Klasor.kok is read again on every recomposition.
        Text("Veri klasörü: ${dorlelin.veri.Klasor.kok.absolutePath}", color = Renk.soluk, fontSize = 12.sp)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().kart(null, 18.dp).padding(18.dp)) {
        Text("Yedek kilidi", color = Renk.yazi, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text("Yedekler yönetici şifreleriyle kilitlenir. Başka bilgisayarda yedeği açmak için bir yöneticinin kullanıcı adı ve şifresi gerekir. Şifrenizi unutursanız başka bir yönetici sıfırlayabilir; bu yüzden ikinci bir yönetici hesabı açmanız iyi olur.",
            color = Renk.soluk, fontSize = 13.sp)
    }
}

/*
 * Each helper only reads or writes the value of a Compose MutableState handed in by the caller, so
 * the caller owns every piece of state and these functions keep none of their own. The name
 * prefixes group the helpers by screen. The one helper that goes past state access is the list
 * refresh, which loads users from HesapDeposu.
 */
// Private state getter and setter helpers for the settings screens (the settings page, the firm
// settings, the user list and the user editor), plus the check that tells whether any other
// active administrator remains.

private fun ayarlarPenceresiBolumOku(bolumState: MutableState<AyarBolumu>): AyarBolumu {
    // Reading value during composition makes the caller recompose when the section is later
    // written.
    return bolumState.value
}

private fun ayarlarPenceresiBolumYaz(bolumState: MutableState<AyarBolumu>, bolumu: AyarBolumu) {
    // Writing replaces the whole section value, and readers of bolumState see it on their next
    // recomposition.
    bolumState.value = bolumu
}

/**
 * This state is separate from the f state below, so the two Firma values can differ; nothing here
 * compares them.
 */
private fun firmaAyarlariIlkOku(ilkState: MutableState<Firma>): Firma {
    return ilkState.value
}

private fun firmaAyarlariIlkYaz(ilkState: MutableState<Firma>, firma: Firma) {
    ilkState.value = firma
}

private fun firmaAyarlariFOku(fState: MutableState<Firma>): Firma {
    return fState.value
}

private fun firmaAyarlariFYaz(fState: MutableState<Firma>, firma: Firma) {
    fState.value = firma
}

/**
 * The message is a String paired with a Boolean, and these helpers pass both parts through without
 * reading them.
 */
private fun firmaAyarlariMesajOku(mesajState: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? {
    return mesajState.value
}

private fun firmaAyarlariMesajYaz(mesajState: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    mesajState.value = pair
}

private fun kullaniciAyarlariListeOku(listeState: MutableState<List<Kullanici>>): List<Kullanici> {
    return listeState.value
}

/**
 * The list is always swapped as a whole, never changed in place, so this write is what readers
 * observe.
 */
private fun kullaniciAyarlariListeYaz(listeState: MutableState<List<Kullanici>>, list: List<Kullanici>) {
    listeState.value = list
}

private fun kullaniciAyarlariGirisOku(girisState: MutableState<Boolean>): Boolean {
    return girisState.value
}

private fun kullaniciAyarlariGirisYaz(girisState: MutableState<Boolean>, z: Boolean) {
    girisState.value = z
}

/**
 * Null is an accepted value here, both read and written as it is.
 */
private fun kullaniciAyarlariSeciliIdOku(seciliIdState: MutableState<Long?>): Long? {
    return seciliIdState.value
}

private fun kullaniciAyarlariSeciliIdYaz(seciliIdState: MutableState<Long?>, l: Long?) {
    seciliIdState.value = l
}

private fun kullaniciAyarlariYeniOku(yeniState: MutableState<Boolean>): Boolean {
    return yeniState.value
}

private fun kullaniciAyarlariYeniYaz(yeniState: MutableState<Boolean>, z: Boolean) {
    yeniState.value = z
}

/**
 * Holds a whole Kullanici rather than an id, so a later read returns exactly the object that was
 * written.
 */
private fun kullaniciAyarlariSifreSifirlaOku(sifreSifirlaState: MutableState<Kullanici?>): Kullanici? {
    return sifreSifirlaState.value
}

private fun kullaniciAyarlariSifreSifirlaYaz(sifreSifirlaState: MutableState<Kullanici?>, kullanici: Kullanici?) {
    sifreSifirlaState.value = kullanici
}

private fun kullaniciAyarlariBilgiOku(bilgiState: MutableState<String?>): String? {
    return bilgiState.value
}

private fun kullaniciAyarlariBilgiYaz(bilgiState: MutableState<String?>, s: String?) {
    bilgiState.value = s
}

private fun kullaniciAyarlariTazele(depo: HesapDeposu, listeState: MutableState<List<Kullanici>>) {
    // Each call asks depo for a fresh list and overwrites the state, dropping any list written
    // earlier through kullaniciAyarlariListeYaz.
    kullaniciAyarlariListeYaz(listeState, depo.kullanicilar())
}

private fun kullaniciDuzenleAdOku(adState: MutableState<String>): String {
    return adState.value
}

private fun kullaniciDuzenleAdYaz(adState: MutableState<String>, s: String) {
    adState.value = s
}

private fun kullaniciDuzenleKadiOku(kadiState: MutableState<String>): String {
    return kadiState.value
}

private fun kullaniciDuzenleKadiYaz(kadiState: MutableState<String>, s: String) {
    kadiState.value = s
}

/**
 * This flag is stored apart from the kadi text, so changing one never changes the other.
 */
private fun kullaniciDuzenleKadiElleOku(kadiElleState: MutableState<Boolean>): Boolean {
    return kadiElleState.value
}

private fun kullaniciDuzenleKadiElleYaz(kadiElleState: MutableState<Boolean>, z: Boolean) {
    kadiElleState.value = z
}

private fun kullaniciDuzenleRolOku(rolState: MutableState<Rol>): Rol {
    return rolState.value
}

private fun kullaniciDuzenleRolYaz(rolState: MutableState<Rol>, rol: Rol) {
    rolState.value = rol
}

private fun kullaniciDuzenleIzinlerOku(izinlerState: MutableState<Set<Izin>>): Set<Izin> {
    return izinlerState.value
}

/**
 * The set is replaced whole; to add a permission, write a new set made from the one read, such as
 * izinler + x.
 */
private fun kullaniciDuzenleIzinlerYaz(izinlerState: MutableState<Set<Izin>>, set: Set<Izin>) {
    izinlerState.value = set
}

private fun kullaniciDuzenleSifreOku(sifreState: MutableState<String>): String {
    return sifreState.value
}

private fun kullaniciDuzenleSifreYaz(sifreState: MutableState<String>, s: String) {
    sifreState.value = s
}

/**
 * The repeat text is held apart from sifre; none of these helpers checks whether the two strings
 * match.
 */
private fun kullaniciDuzenleTekrarOku(tekrarState: MutableState<String>): String {
    return tekrarState.value
}

private fun kullaniciDuzenleTekrarYaz(tekrarState: MutableState<String>, s: String) {
    tekrarState.value = s
}

private fun kullaniciDuzenleHataOku(hataState: MutableState<String?>): String? {
    return hataState.value
}

/**
 * Any string is stored unchanged, including an empty one, with no meaning given to it here.
 */
private fun kullaniciDuzenleHataYaz(hataState: MutableState<String?>, s: String?) {
    hataState.value = s
}

/** [haric] dışında listede aktif yönetici kalmadıysa true döner. */
private fun kullaniciDuzenleSonYonetici(liste: List<Kullanici>, haric: Long?): Boolean =
    liste.none { it.id != haric && it.aktif && it.yonetici }

/*
 * Validates and saves the user-edit form, the password-setting dialog and the user's own password
 * change. Each form reads and writes its Compose MutableState fields only through small getter and
 * setter pairs. Each save routine runs its checks in a fixed order and returns at the first
 * failure, so exactly one message is written per attempt. Exceptions from HesapDeposu calls are
 * caught and turned into a form message instead of escaping. The remaining pairs read or write one
 * state each for the appearance and security settings, so callers must pass the same state object
 * the screen displays.
 */
// This file shows part 10 of 13 of the top-level declarations of the settings screens.
// This part holds the save routines for the user and password forms, and the state
// getters and setters that those forms and the settings screens use.
// Members used here and declared in other parts:
//   private fun ayarlarPenceresiBolumYaz(bolum: MutableState<AyarBolumu>, bolumu: AyarBolumu)
//   private fun kullaniciDuzenleAd(ad: MutableState<String>): String
//   private fun kullaniciDuzenleKadi(kadi: MutableState<String>): String
//   private fun kullaniciDuzenleRol(rol: MutableState<Rol>): Rol
//   private fun kullaniciDuzenleIzinler(izinler: MutableState<Set<Izin>>): Set<Izin>
//   private fun kullaniciDuzenleSifre(sifre: MutableState<String>): String
//   private fun kullaniciDuzenleTekrar(tekrar: MutableState<String>): String
//   private fun kullaniciDuzenleHataYaz(hata: MutableState<String?>, s: String?)
//   private fun kullaniciDuzenleSonYonetici(liste: List<Kullanici>, haric: Long?): Boolean
private fun ayarlarPenceresiBolumSecildi(b: AyarBolumu, bolum: MutableState<AyarBolumu>) {
    // Only forwards to the writer, with the two arguments in swapped order.
    ayarlarPenceresiBolumYaz(bolum, b)
}

/**
 * Whether k is null decides add or update, while yeniMi alone decides whether the password fields
 * are checked. liste is the current account list, used for the duplicate-name and last-admin
 * checks.
 */
private fun kullaniciDuzenleKaydet(
    liste: List<Kullanici>, yeniMi: Boolean, k: Kullanici?, ben: Boolean,
    depo: HesapDeposu,
    kaydedildi: (Kullanici, Boolean) -> Unit,
    hata: MutableState<String?>,
    ad: MutableState<String>,
    kadi: MutableState<String>,
    sifre: MutableState<String>,
    tekrar: MutableState<String>,
    rol: MutableState<Rol>,
    izinler: MutableState<Set<Izin>>,
) {
    // Clears the previous message first, so a save that passes every check leaves no stale error
    // on the form.
    kullaniciDuzenleHataYaz(hata, null)
    if (kullaniciDuzenleAdOku(ad).isBlank()) {
        kullaniciDuzenleHataYaz(hata, "Adı soyadı boş olamaz."); return
    }
    // The username is checked as returned, without trimming, so a single letter such as "a" is
    // rejected.
    if (kullaniciDuzenleKadiOku(kadi).length < 2) {
        kullaniciDuzenleHataYaz(hata, "Kullanıcı adı en az 2 harf olmalı."); return
    }
    // Case-insensitive, so "Ali" clashes with an existing "ali". The account being edited is
    // skipped by id, so saving it under its own name is allowed.
    if (liste.any { it.id != k?.id && it.kadi.equals(kullaniciDuzenleKadiOku(kadi), true) }) {
        kullaniciDuzenleHataYaz(hata, "Bu kullanıcı adı başka bir hesapta var."); return
    }
    // Only new accounts are checked for a password; an edit keeps the stored one through copy
    // below.
    if (yeniMi) {
        if (kullaniciDuzenleSifreOku(sifre).length < 4) {
            kullaniciDuzenleHataYaz(hata, "Şifre en az 4 karakter olmalı."); return
        }
        if (kullaniciDuzenleSifreOku(sifre) != kullaniciDuzenleTekrarOku(tekrar)) {
            kullaniciDuzenleHataYaz(hata, "Şifreler aynı değil."); return
        }
    }
    // Son etkin yöneticinin rolü kaldırılamaz
    if (k != null && k.yonetici &&
        kullaniciDuzenleRolOku(rol) != Rol.YONETICI && k.aktif &&
        kullaniciDuzenleSonYonetici(liste, k.id)) {
        // Blocks only when an active admin is being given another role and
        // kullaniciDuzenleSonYonetici reports no other admin once k.id is excluded. Demoting an
        // inactive admin passes this check.
        kullaniciDuzenleHataYaz(hata, "En az bir etkin yönetici kalmalı."); return
    }
    // Kişi kendi yöneticiliğini kaldıramaz
    if (ben && kullaniciDuzenleRolOku(rol) != Rol.YONETICI) {
        // The check uses the chosen role alone, so when ben is true any role other than YONETICI
        // is refused, whatever k's current role is.
        kullaniciDuzenleHataYaz(hata, "Kendi yöneticiliğinizi kaldıramazsınız."); return
    }
    // Depo hataları formda gösterilir
    try {
        if (k == null) {
            // The value returned by ekle, not the locally built record, is what reaches the
            // callback.
            val yeni = depo.ekle(
                Kullanici(
                    ad = kullaniciDuzenleAdOku(ad).trim(),
                    kadi = kullaniciDuzenleKadiOku(kadi),
                    rol = kullaniciDuzenleRolOku(rol),
                    sifre = Sifre.kayit(kullaniciDuzenleSifreOku(sifre)),
                    izinler = kullaniciDuzenleIzinlerOku(izinler),
                ),
            )
            kaydedildi(yeni, true)
        } else {
            // copy carries over every field not listed here, including id and sifre, so an edit
            // never changes the password.
            val guncel = k.copy(
                ad = kullaniciDuzenleAdOku(ad).trim(),
                kadi = kullaniciDuzenleKadiOku(kadi),
                rol = kullaniciDuzenleRolOku(rol),
                izinler = kullaniciDuzenleIzinlerOku(izinler),
            )
            depo.guncelle(guncel)
            // The callback receives the same object passed to guncelle, with false marking an
            // update.
            kaydedildi(guncel, false)
        }
    } catch (e: Exception) {
        // Falls back to the exception's simple class name when it has no message, so the text
        // after the colon is never empty.
        kullaniciDuzenleHataYaz(hata, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}")
    }
}

// ---------------------------------------------------------------------------
// Şifre belirleme penceresi
// ---------------------------------------------------------------------------

private fun sifreBelirlePenceresiYeni(yeni: MutableState<String>): String = yeni.value

private fun sifreBelirlePenceresiYeniYaz(yeni: MutableState<String>, s: String) {
    yeni.value = s
}

private fun sifreBelirlePenceresiTekrar(tekrar: MutableState<String>): String = tekrar.value

private fun sifreBelirlePenceresiTekrarYaz(tekrar: MutableState<String>, s: String) {
    tekrar.value = s
}

/**
 * This dialog keeps its error as a non-null String, unlike the nullable one in the user form.
 */
private fun sifreBelirlePenceresiHata(hata: MutableState<String?>): String? = hata.value

private fun sifreBelirlePenceresiHataYaz(hata: MutableState<String?>, s: String?) {
    hata.value = s
}

/**
 * Sets k's password without asking for the current one. bitti runs only after sifreDegistir
 * returns normally, so a failed check or store error keeps the dialog open with its fields intact.
 */
private fun sifreBelirlePenceresiTamam(
    depo: HesapDeposu, k: Kullanici, bitti: () -> Unit,
    yeni: MutableState<String>, hata: MutableState<String?>, tekrar: MutableState<String>,
) {
    if (sifreBelirlePenceresiYeni(yeni).length < 4) {
        sifreBelirlePenceresiHataYaz(hata, "Şifre en az 4 karakter olmalı."); return
    }
    if (sifreBelirlePenceresiYeni(yeni) != sifreBelirlePenceresiTekrar(tekrar)) {
        sifreBelirlePenceresiHataYaz(hata, "Şifreler aynı değil."); return
    }
    try {
        depo.sifreDegistir(k, sifreBelirlePenceresiYeni(yeni))
        bitti()
    } catch (e: Exception) {
        sifreBelirlePenceresiHataYaz(hata, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}")
    }
}

// ---------------------------------------------------------------------------
// Hesap ayarları — parolamı değiştir
// ---------------------------------------------------------------------------

private fun sifremAyariEski(eski: MutableState<String>): String = eski.value

private fun sifremAyariEskiYaz(eski: MutableState<String>, s: String) {
    eski.value = s
}

private fun sifremAyariYeni(yeni: MutableState<String>): String = yeni.value

private fun sifremAyariYeniYaz(yeni: MutableState<String>, s: String) {
    yeni.value = s
}

private fun sifremAyariTekrar(tekrar: MutableState<String>): String = tekrar.value

private fun sifremAyariTekrarYaz(tekrar: MutableState<String>, s: String) {
    tekrar.value = s
}

private fun sifremAyariGoster(goster: MutableState<Boolean>): Boolean = goster.value

private fun sifremAyariGosterYaz(goster: MutableState<Boolean>, z: Boolean) {
    goster.value = z
}

// (metin, hatali mi)
private fun sifremAyariMesaj(mesaj: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = mesaj.value

private fun sifremAyariMesajYaz(mesaj: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    mesaj.value = pair
}

/**
 * Changes the signed-in user's own password, and unlike the dialog above it requires the current
 * one. The message Pair carries the text and true when it is an error.
 */
private fun sifremAyariDegistir(
    depo: HesapDeposu, k: Kullanici,
    mesaj: MutableState<Pair<String, Boolean>?>, eski: MutableState<String>,
    yeni: MutableState<String>, tekrar: MutableState<String>,
) {
    // Resets the message so an earlier result does not linger while the new checks run.
    sifremAyariMesajYaz(mesaj, null)
    // Depodaki güncel kayıt yoksa eldeki kullanıcının şifresiyle karşılaştırılır
    val mevcut = depo.kullanici(k.id)?.sifre ?: k.sifre
    // The entered old password is checked against mevcut before the length and match rules, so a
    // wrong old password is reported even when the new one is also invalid.
    if (!Sifre.dogru(sifremAyariEski(eski), mevcut)) {
        sifremAyariMesajYaz(mesaj, "Şu anki şifre yanlış." to true); return
    }
    if (sifremAyariYeni(yeni).length < 4) {
        sifremAyariMesajYaz(mesaj, "Yeni şifre en az 4 karakter olmalı." to true); return
    }
    if (sifremAyariYeni(yeni) != sifremAyariTekrar(tekrar)) {
        sifremAyariMesajYaz(mesaj, "Yeni şifreler aynı değil." to true); return
    }
    try {
        depo.sifreDegistir(k, sifremAyariYeni(yeni))
        // The three fields are emptied only after a successful store call; on an exception they
        // keep their values for another try.
        sifremAyariEskiYaz(eski, ""); sifremAyariYeniYaz(yeni, ""); sifremAyariTekrarYaz(tekrar, "")
        // false marks this as a success message rather than an error.
        sifremAyariMesajYaz(mesaj, "Şifreniz değiştirildi." to false)
    } catch (e: Exception) {
        sifremAyariMesajYaz(mesaj, "Kaydedilemedi: ${e.message ?: e.javaClass.simpleName}" to true)
    }
}

// ---------------------------------------------------------------------------
// Görünüm ayarları
// ---------------------------------------------------------------------------

private fun gorunumAyariKose(kose: MutableState<Boolean>): Boolean = kose.value

/**
 * Writing any of these states lets Compose recompose the readers of that state; the pairs do no
 * checking of their own.
 */
private fun gorunumAyariKoseYaz(kose: MutableState<Boolean>, z: Boolean) {
    kose.value = z
}

private fun gorunumAyariUzakBildirim(uzakBildirim: MutableState<Boolean>): Boolean = uzakBildirim.value

private fun gorunumAyariUzakBildirimYaz(uzakBildirim: MutableState<Boolean>, z: Boolean) {
    uzakBildirim.value = z
}

private fun gorunumAyariUzakIzin(uzakIzin: MutableState<Boolean>): Boolean = uzakIzin.value

private fun gorunumAyariUzakIzinYaz(uzakIzin: MutableState<Boolean>, z: Boolean) {
    uzakIzin.value = z
}

// ---------------------------------------------------------------------------
// Güvenlik ayarları
// ---------------------------------------------------------------------------

private fun guvenlikAyariYeniKod(yeniKod: MutableState<String>): String = yeniKod.value

/**
 * Stores the text as given, with no length or format check.
 */
private fun guvenlikAyariYeniKodYaz(yeniKod: MutableState<String>, s: String) {
    yeniKod.value = s
}

private fun guvenlikAyariKopyalandi(kopyalandi: MutableState<Boolean>): Boolean = kopyalandi.value

private fun guvenlikAyariKopyalandiYaz(kopyalandi: MutableState<Boolean>, z: Boolean) {
    kopyalandi.value = z
}

/*
 * Holds the event handlers behind a settings screen: company details with revert and save, a user
 * list with selection, saving and password resets, a user edit form, and a set-password dialog.
 * None of the functions keeps state of its own. Every value lives in MutableState holders handed
 * in by the caller and is read or written only through the matching accessor helpers. Outcomes
 * reach the user through message and error states, since exceptions are caught inside the
 * handlers.
 */
/**
 * Any edit clears the current message so a stale save result does not stay on screen.
 */
private fun firmaAyarlariFirmaDegisti(f: MutableState<Firma>, mesaj: MutableState<Pair<String, Boolean>?>, it: Firma) {
    firmaAyarlariFYaz(f, it)
    firmaAyarlariMesajYaz(mesaj, null)
}

/**
 * Restores the form from ilk, the baseline that firmaAyarlariKaydet refreshes after each
 * successful save.
 */
private fun firmaAyarlariGeriAl(ilk: MutableState<Firma>, f: MutableState<Firma>, mesaj: MutableState<Pair<String, Boolean>?>) {
    firmaAyarlariFYaz(f, firmaAyarlariIlkOku(ilk))
    firmaAyarlariMesajYaz(mesaj, null)
}

private fun firmaAyarlariKaydet(
    depo: HesapDeposu,
    f: MutableState<Firma>,
    mesaj: MutableState<Pair<String, Boolean>?>,
    ilk: MutableState<Firma>,
) {
    // The blank check runs before storage, so a name made only of spaces never reaches
    // firmaKaydet.
    if (firmaAyarlariFOku(f).ad.isBlank()) {
        firmaAyarlariMesajYaz(mesaj, "Firma / dükkân adı boş olamaz." to true)
        return
    }
    try {
        depo.firmaKaydet(firmaAyarlariFOku(f))
        // Reached only after firmaKaydet returns, so a failed save leaves the old baseline in
        // place for a later revert.
        firmaAyarlariIlkYaz(ilk, firmaAyarlariFOku(f))
        // The Boolean in the message pair marks errors: true for the blank name and the failure
        // branch, false only here.
        firmaAyarlariMesajYaz(mesaj, "Firma bilgileri kaydedildi." to false)
    } catch (e: Exception) {
        // An exception without a message falls back to its class name, for example "Kaydedilemedi:
        // IOException".
        val message = e.message ?: e.javaClass.simpleName
        firmaAyarlariMesajYaz(mesaj, "Kaydedilemedi: $message" to true)
    }
}

private fun kullaniciAyarlariSec(k: Kullanici, yeni: MutableState<Boolean>, seciliId: MutableState<Long?>) {
    // Picking an existing user leaves new-user mode first, so the form edits that user rather than
    // a blank entry.
    kullaniciAyarlariYeniYaz(yeni, false)
    kullaniciAyarlariSeciliIdYaz(seciliId, k.id)
}

private fun kullaniciAyarlariKaydedildi(
    depo: HesapDeposu,
    liste: MutableState<List<Kullanici>>,
    yeni: MutableState<Boolean>,
    seciliId: MutableState<Long?>,
    bilgi: MutableState<String?>,
    g: Kullanici,
    y: Boolean,
) {
    // The list is reloaded from depo before the saved user's id is selected, so the selection
    // matches the fresh entry.
    kullaniciAyarlariTazele(depo, liste)
    kullaniciAyarlariYeniYaz(yeni, false)
    kullaniciAyarlariSeciliIdYaz(seciliId, g.id)
    // y chooses the wording: true gives "<ad> eklendi.", false gives "<ad> kaydedildi.".
    kullaniciAyarlariBilgiYaz(bilgi, if (y) "${g.ad} eklendi." else "${g.ad} kaydedildi.")
}

private fun kullaniciAyarlariSifreSifirla(sifreSifirla: MutableState<Kullanici?>, it: Kullanici) {
    kullaniciAyarlariSifreSifirlaYaz(sifreSifirla, it)
}

private fun kullaniciAyarlariSifreBelirlendi(
    k: Kullanici,
    sifreSifirla: MutableState<Kullanici?>,
    depo: HesapDeposu,
    liste: MutableState<List<Kullanici>>,
    bilgi: MutableState<String?>,
) {
    // The reset target is cleared first, then the list is reloaded from depo, then the info text
    // names the user.
    kullaniciAyarlariSifreSifirlaYaz(sifreSifirla, null)
    kullaniciAyarlariTazele(depo, liste)
    kullaniciAyarlariBilgiYaz(bilgi, "${k.ad} için yeni şifre belirlendi.")
}

private fun kullaniciDuzenleAktifDegistir(
    k: Kullanici,
    depo: HesapDeposu,
    durumDegisti: () -> Unit,
    liste: List<Kullanici>,
    hata: MutableState<String?>,
) {
    // Son etkin yönetici pasifleştirilemez.
    if (k.aktif && k.yonetici && kullaniciDuzenleSonYonetici(liste, k.id)) {
        // This guard fires only when an active admin would be switched off, so turning any user
        // on, or a non-admin off, always goes on to depo.
        kullaniciDuzenleHataYaz(hata, "En az bir etkin yönetici kalmalı.")
        return
    }
    try {
        // The copy flips only aktif, and durumDegisti runs only after guncelle returns without
        // throwing.
        depo.guncelle(k.copy(aktif = !k.aktif))
        durumDegisti()
    } catch (e: Exception) {
        kullaniciDuzenleHataYaz(hata, "Kaydedilemedi: " + e.message)
    }
}

private fun kullaniciDuzenleAdDegisti(ad: MutableState<String>, it: String) {
    kullaniciDuzenleAdYaz(ad, it)
}

private fun kullaniciDuzenleKadiDegisti(kadi: MutableState<String>, kadiElle: MutableState<Boolean>, it: String) {
    // The typed text passes through Sifre.kadiSade before it is stored, and kadiElle is set so the
    // value counts as entered by hand.
    kullaniciDuzenleKadiYaz(kadi, Sifre.kadiSade(it))
    kullaniciDuzenleKadiElleYaz(kadiElle, true)
}

private fun kullaniciDuzenleSifreDegisti(sifre: MutableState<String>, it: String) {
    kullaniciDuzenleSifreYaz(sifre, it)
}

private fun kullaniciDuzenleTekrarDegisti(tekrar: MutableState<String>, it: String) {
    kullaniciDuzenleTekrarYaz(tekrar, it)
}

private fun kullaniciDuzenleIzinDegistir(i: Izin, izinler: MutableState<Set<Izin>>) {
    // Toggles one permission: with {A, B} selected, choosing A leaves {B}, and choosing C gives
    // {A, B, C}.
    kullaniciDuzenleIzinlerYaz(
        izinler,
        if (kullaniciDuzenleIzinlerOku(izinler).contains(i)) kullaniciDuzenleIzinlerOku(izinler) - i
        else kullaniciDuzenleIzinlerOku(izinler) + i,
    )
}

@Composable
private fun RowScope.SifreBelirlePenceresiDugmeler(
    kapat: () -> Unit,
    depo: HesapDeposu,
    k: Kullanici,
    bitti: () -> Unit,
    yeni: MutableState<String>,
    hata: MutableState<String?>,
    tekrar: MutableState<String>,
) {
    // Vazgeç only calls kapat. All checking and saving sits in sifreBelirlePenceresiTamam behind
    // Kaydet.
    CamDugme("Vazgeç") { kapat() }
    AltinDugme("Kaydet", Simge.tik) {
        sifreBelirlePenceresiTamam(depo, k, bitti, yeni, hata, tekrar)
    }
}

private fun sifreBelirlePenceresiYeniDegisti(yeni: MutableState<String>, hata: MutableState<String?>, it: String) {
    sifreBelirlePenceresiYeniYaz(yeni, it)
    // Each keystroke in either field clears hata, so an earlier error message disappears once the
    // user edits.
    sifreBelirlePenceresiHataYaz(hata, null)
}

private fun sifreBelirlePenceresiTekrarDegisti(tekrar: MutableState<String>, hata: MutableState<String?>, it: String) {
    sifreBelirlePenceresiTekrarYaz(tekrar, it)
    sifreBelirlePenceresiHataYaz(hata, null)
}
