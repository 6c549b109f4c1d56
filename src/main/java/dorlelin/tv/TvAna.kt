/*
 * Starts the desktop TV window and moves it from a splash screen to the IPTV screen once the
 * playback engine loads. tvAna lowers the process priority on Windows, enforces a single instance
 * and opens the window. TvIcerik imports old data and tries to load the engine on the IO
 * dispatcher, then shows a download prompt, progress or error as needed. indir drives the download
 * and retry path by pushing each new TvAsama through a callback.
 */
package dorlelin.tv

import dorlelin.TR
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.sun.jna.Native

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun oncelikDusur() {
    // On other systems the function does nothing, and runCatching means a failed kernel32 load or
    // call never stops startup.
    if (!System.getProperty("os.name").lowercase().contains("win")) return
    runCatching {
        val k = Native.load("kernel32", Kernel32Oncelik::class.java)
        k.SetPriorityClass(k.GetCurrentProcess(), 0x00004000) // below-normal
    }
}

fun tvAna() {
    // The priority drops before the single-instance check, so it applies even to a copy that exits
    // right away.
    oncelikDusur()
    // Yalnizca tek kopya acilsin
    if (!TvDepo.tekKopyaKilidi()) return
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Ay Pro TV",
            state = rememberWindowState(width = 1280.dp, height = 760.dp),
        ) {
            TvIcerik { }
        }
    }
}

@Composable
private fun TvIcerik(modelHazir: (IptvModel) -> Unit) {
    // The screen starts in Hazirlaniyor, and every later stage is set only by the startup effect
    // below or by indir.
    var asama by remember { mutableStateOf<TvAsama>(TvAsama.Hazirlaniyor) }
    val kapsam = rememberCoroutineScope()
    var aktarilan by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        asama = withContext(Dispatchers.IO) {
            // A failed import counts as zero so it never blocks startup; the count is kept to
            // decide whether to show the notice later.
            aktarilan = runCatching { TvDepo.eskidenAktar() }.getOrDefault(0)
            // Whether the engine loads right away decides between opening the TV screen and
            // offering the download.
            if (VlcMotor.yukle()) TvAsama.Hazir else TvAsama.MotorYok
        }
    }

    // The early return means the splash card is never composed once the engine is ready.
    if (asama == TvAsama.Hazir) {
        // The model is remembered, so it is built once while the stage stays Hazir and shares the
        // composition's coroutine scope.
        val model = remember { IptvModel(kapsam) }
        LaunchedEffect(model) { modelHazir(model) }
        // The notice appears only when at least one item was imported.
        LaunchedEffect(aktarilan) {
            if (aktarilan > 0) model.bilgi = "Eski programdaki TV listeleriniz ve favorileriniz aktarıldı."
        }
        IptvArkaPlan(model)
        IptvEkrani(model)
        return
    }

    // Hazir olmayan asamalar duz arka plan uzerinde gosterilir (acilis ekrani)
    Box(Modifier.fillMaxSize().background(TvRenk.ARKA), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 560.dp).tvKart(TvRenk.PANEL, 18.dp).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Ay Pro TV", color = TvRenk.YAZI, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            when (val a = asama) {
                TvAsama.Hazirlaniyor -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp), color = TvRenk.VURGU, strokeWidth = 2.dp,
                    )
                    Text("Hazırlanıyor…", color = TvRenk.SOLUK)
                }
                TvAsama.MotorYok -> {
                    Text(
                        "İlk açılışta oynatma motoru (VLC 3.0.24) indirilecek. " +
                            "Yaklaşık 80 MB, bir kez yapılır.",
                        color = TvRenk.SOLUK, fontSize = 14.sp,
                    )
                    Text(
                        "Motor resmi VideoLAN sunucusundan indirilir ve doğrulanır. Bilgisayarınızda " +
                            "VLC kuruluysa o da kullanılabilir.",
                        color = TvRenk.SONUK, fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both this button and the retry button call indir with the same scope and
                        // a setter for asama.
                        TvDugme("İndir ve başla", Modifier, null, true, tikla = { indir(kapsam) { asama = it } })
                    }
                }
                is TvAsama.Indiriliyor -> {
                    Text(a.mesaj, color = TvRenk.SOLUK, fontSize = 14.sp)
                    // For example, 20 MB received of 80 MB gives 0.25; an unknown total of 0 gives
                    // 0 and avoids dividing by zero.
                    val oran = if (a.toplam > 0) a.inen.toFloat() / a.toplam else 0f
                    TvIlerleme(oran, Modifier.fillMaxWidth(), kalinlik = 6.dp)
                    // The figures are shown only when the total is known, with 1,048,576 bytes per
                    // MB, so 41,943,040 bytes reads as 40.0.
                    if (a.toplam > 0) Text(
                        "%.1f / %.1f MB".format(
                            TR, a.inen / 1_048_576.0, a.toplam / 1_048_576.0),
                        color = TvRenk.SONUK, fontSize = 12.sp,
                    )
                }
                is TvAsama.Hata -> {
                    Text(
                        "Oynatma motoru hazırlanamadı",
                        color = TvRenk.CANLI, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(a.mesaj, color = TvRenk.SOLUK, fontSize = 13.sp)
                    Text(
                        "İnternet bağlantınızı kontrol edip yeniden deneyin. Olmazsa videolan.org'dan " +
                            "VLC'nin 64 bit sürümünü kurup TV'yi yeniden açın.",
                        color = TvRenk.SONUK, fontSize = 12.sp,
                    )
                    TvDugme("Yeniden dene", Modifier, null, true, tikla = { indir(kapsam) { asama = it } })
                }
                // Nothing is drawn here, because the Hazir stage already returned above.
                TvAsama.Hazir -> {}
            }
        }
    }
}

private fun indir(kapsam: CoroutineScope, guncelle: (TvAsama) -> Unit) {
    kapsam.launch {
        // The first state has a total of 0, so the bar starts empty and no MB figures appear until
        // the downloader reports a size.
        guncelle(TvAsama.Indiriliyor(0, 0, "Bağlanılıyor…"))
        val sonuc = withContext(Dispatchers.IO) {
            runCatching {
                // Progress callbacks come from the IO dispatcher and replace the whole Indiriliyor
                // state each time.
                VlcIndirici.indir { inen, toplam, mesaj -> guncelle(TvAsama.Indiriliyor(inen, toplam, mesaj)) }
                if (VlcMotor.yukle()) TvAsama.Hazir
                else TvAsama.Hata(VlcMotor.hata ?: "Motor yüklenemedi")
            }.getOrElse { TvAsama.Hata(it.message ?: it.javaClass.simpleName) }
        }
        guncelle(sonuc)
    }
}
