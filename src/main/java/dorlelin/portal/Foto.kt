/*
 * Loads remote pictures through a three-level cache and shows them in a composable. It also turns
 * locally picked photos into JPEG bytes under a fixed byte limit. uzakResimYukle checks the
 * in-memory map, then a disk folder under Klasor.kok, then PortalApi.fotoIndir; it writes
 * downloaded bytes to disk and puts decoded bitmaps in memory. UzakResim reads the memory map for
 * its first frame and calls the loader only when that misses. fotoSec opens a modal file dialog,
 * and fotoHazirla redraws each chosen file smaller and re-encodes it through jpeg until it fits.
 */
package dorlelin.portal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.veri.Klasor

import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.ConcurrentHashMap

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image as SkiaImage

/**
 * Shared across all callers and threads and keyed by the full URL; nothing in this file removes
 * entries, so it grows with every distinct picture shown.
 */
private val bellek = ConcurrentHashMap<String, ImageBitmap>()
/**
 * A getter, so mkdirs runs on every access and recreates the folder if it was deleted while
 * running.
 */
private val klasor: File get() = File(Klasor.kok, "onbellek/foto").also { it.mkdirs() }

/** Kodlanmış resim baytından gösterilecek resme. Bozuksa null (sessizce). */
fun baytResim(b: ByteArray): ImageBitmap? = try {
    SkiaImage.makeFromEncoded(b).toComposeImageBitmap()
} catch (_: Exception) {
    null
}

/** URL'nin diskteki önbellek adı (URL'nin sha256'sı). */
private fun dosyaAdi(url: String): String =
    NostrKripto.hex(NostrKripto.sha256(url.toByteArray())).take(40) + ".jpg"

/**
 * Uzak resmi SIRAYLA getirir: bellek → disk → ağ. Ağdan gelen bayt diske yazılır,
 * çözülen resim belleğe alınır. Bulunamaz ya da çözülemezse null döner.
 */
suspend fun uzakResimYukle(url: String): ImageBitmap? {
    // A memory hit returns without switching to the IO dispatcher.
    bellek[url]?.let { return it }
    return withContext(Dispatchers.IO) {
        val dosya = File(klasor, dosyaAdi(url))
        // An existing cache file is read without downloading again; when the download yields null,
        // bayt is null and the whole call returns null.
        val bayt = if (dosya.isFile) dosya.readBytes() else PortalApi.fotoIndir(url)?.also {
            try {
                dosya.writeBytes(it)
            } catch (_: Exception) {
                // Diske yazılamasa da indirilen bayt yine kullanılır.
            }
        }
        // Only decoded bitmaps are stored, so a failed download or undecodable bytes are tried
        // again on the next call.
        bayt?.let { baytResim(it) }?.also { bellek[url] = it }
    }
}

/**
 * URL'den gelen resmi çerçevenin içinde gösterir; yüklenirken ya da resim yoksa
 * ince bir yer tutucu çıkar.
 * kirp = tam boy (Crop), kapalı = sığdır (Fit).
 */
@Composable
fun UzakResim(url: String?, modifier: Modifier, kirp: Boolean = true) {
    // Keyed on url, so a new URL resets the state; a memory hit is shown in the first frame with
    // no placeholder flash.
    var resim by remember(url) { mutableStateOf(url?.let { bellek[it] }) }
    LaunchedEffect(url) {
        // Skipped when the memory lookup already found the bitmap; if url changes mid-load, the
        // effect is cancelled and restarted.
        if (url != null && resim == null) resim = uzakResimYukle(url)
    }
    // The tinted background stays behind the image and shows around a Fit-scaled picture.
    Box(modifier.background(Renk.yazi.copy(alpha = 0.06f)), contentAlignment = Alignment.Center) {
        val r = resim
        if (r != null) {
            Image(
                bitmap = r,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = if (kirp) ContentScale.Crop else ContentScale.Fit,
            )
        } else {
            Icon(Simge.kamera, null, Modifier.size(28.dp), tint = Renk.soluk.copy(alpha = 0.6f))
        }
    }
}

/** Birden çok fotoğraf seçtirir (masaüstü diyaloğu). En fazla [enFazla] döner. */
fun fotoSec(enFazla: Int): List<File> {
    val fd = FileDialog(null as Frame?, "Fotoğraf seçin", FileDialog.LOAD)
    fd.isMultipleMode = true
    fd.filenameFilter = FilenameFilter { _, n ->
        val k = n.lowercase()
        k.endsWith(".jpg") || k.endsWith(".jpeg") || k.endsWith(".png") || k.endsWith(".webp")
    }
    fd.file = "*.jpg;*.jpeg;*.png"
    fd.isVisible = true
    // Setting isVisible blocks until the modal dialog closes, and cancelling gives an empty list;
    // enFazla must not be negative, because take rejects that.
    return fd.files.orEmpty().toList().take(enFazla)
}

/** Seçilen dosyayı sıkılmış JPG bayta çevirir. Ölçeği küçülterek hedef boyutu yakalar. */
fun fotoHazirla(f: File): ByteArray {
    val kaynak = ImageIO.read(f) ?: throw PortalHatasi("${f.name} okunamadı (JPG ya da PNG seçin)")
    var uzun = 1280
    while (true) {
        // oran is capped at 1.0, so small pictures are never enlarged; 4000×3000 with uzun 1280
        // gives oran 0.32 and 1280×960.
        val oran = minOf(1.0, uzun.toDouble() / maxOf(kaynak.width, kaynak.height))
        // At least 1 pixel, so a very thin image never gets a zero dimension.
        val w = maxOf(1, (kaynak.width * oran).toInt())
        val h = maxOf(1, (kaynak.height * oran).toInt())
        val r = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = r.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.color = java.awt.Color.WHITE
        // TYPE_INT_RGB has no alpha, so the canvas is painted white first and transparent areas
        // come out white rather than black.
        g.fillRect(0, 0, w, h)
        g.drawImage(kaynak, 0, 0, w, h, null)
        g.dispose()
        for (kalite in listOf(0.82f, 0.72f, 0.62f)) {
            val b = jpeg(r, kalite)
            if (b.size <= 389120) return b
        }
        // Sizes tried are 1280, 1024, 819, 655, 524 and 419; the next step gives 335 and the photo
        // is rejected. A source smaller than uzun is re-encoded unchanged until uzun drops below
        // its long side.
        uzun = (uzun * 0.8).toInt()
        if (uzun < 400) throw PortalHatasi("${f.name} küçültülemedi")
    }
}

private fun jpeg(r: BufferedImage, kalite: Float): ByteArray {
    val yazici = ImageIO.getImageWritersByFormatName("jpg").next()
    val cikti = ByteArrayOutputStream()
    // use closes the stream, which flushes it into cikti before toByteArray reads it.
    ImageIO.createImageOutputStream(cikti).use { ios ->
        yazici.output = ios
        val param = yazici.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = kalite
        }
        yazici.write(null, IIOImage(r, null, null), param)
        yazici.dispose()
    }
    return cikti.toByteArray()
}
