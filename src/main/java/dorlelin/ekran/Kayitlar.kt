/*
 * Copies settings and log entries from an older database into the current store, once each, and
 * shows the log on a Compose screen. Each import checks a marker setting first and writes it once
 * it has run, so later calls return null without touching the old data. The screen keeps the
 * chosen day and the search text as state, re-runs its query when either changes, and hands the
 * same rows to the HTML print routine.
 */
package dorlelin.ekran

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dorlelin.Belge
import dorlelin.Depolar
import dorlelin.goster
import dorlelin.gunAdi
import dorlelin.simdiIso
import dorlelin.tarihGoster
import dorlelin.tlBirim
import dorlelin.hesap.EskiVeri
import dorlelin.tasarim.AramaKutusu
import dorlelin.tasarim.CamDugme
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Rozet
import dorlelin.tasarim.Simge
import java.sql.SQLException
import java.time.LocalDate

// ─── Eski uygulamadan içe aktarım ─────────────────────────────────────────────

private val TASINAN_ONEKLER = listOf("etiket_", "ie_etiket_", "wp_sablon_") // mesaj/etiket şablonları

/**
 * A setting is copied when its key is in this set or starts with one of the prefixes above.
 */
private val TASINAN_ANAHTARLAR = setOf(
    "servis_aksesuarlar", "stok_gruplari", "son_odeme", "stok_etiket_fiyat", "doviz_kur"
)

/** Eski veriden seçili ayarları bir kez aktarır; var olan ayarların üzerine yazmaz. */
fun ayarlariEskidenAktar(eski: EskiVeri): String? {
    val vt = Depolar.vt
    // The marker is written at the end even when nothing was copied, so an empty or table-less old
    // database is never read again.
    if (vt.ayar("aktarim_ayarlar") != null) return null          // tek sefer
    var n = 0
    eski.oku { c ->
        try {
            c.createStatement().use { st ->
                st.executeQuery("SELECT anahtar, deger FROM ayar").use { r ->
                    while (r.next()) {
                        // Rows with a null key or value are skipped and not counted.
                        val k = r.getString(1) ?: continue
                        val v = r.getString(2) ?: continue
                        val tasi = k in TASINAN_ANAHTARLAR || TASINAN_ONEKLER.any { k.startsWith(it) }
                        // An existing setting in the current store always wins, and n counts only
                        // the keys actually written.
                        if (tasi && vt.ayar(k) == null) { vt.ayarYaz(k, v); n++ }
                    }
                }
            }
        } catch (e: SQLException) {
            // eski veride tablo yoksa aktarılacak bir şey yok
            if (e.message?.contains("no such table") != true) throw e
        }
    }
    // This is reached only if the read finished or the old table was missing; any other SQL error
    // is rethrown before the marker is set, so the import runs again next time.
    vt.ayarYaz("aktarim_ayarlar", simdiIso())
    // Returns a summary such as "3 ayar …" for the caller, or null when nothing moved.
    return if (n > 0) "$n ayar (etiket, mesaj şablonları…)" else null
}

/** Eski günlük kayıtlarını bir kez aktarır; cari, detay ve tutar tek detay metninde birleşir. */
fun gunluguEskidenAktar(eski: EskiVeri): String? {
    val vt = Depolar.vt
    if (vt.ayar("aktarim_gunluk") != null) return null            // tek sefer
    var n = 0
    eski.oku { c ->
        vt.islem {
            try {
                c.createStatement().use { st ->
                    st.executeQuery("SELECT * FROM gunluk ORDER BY id").use { r ->
                        while (r.next()) {
                            // s turns a missing column or a null into "", so old databases with
                            // fewer columns still import.
                            fun s(k: String) = try { r.getString(k) ?: "" } catch (e: Exception) { "" }
                            // wasNull must be checked right after getLong, because JDBC returns 0
                            // for SQL NULL; this keeps a missing amount apart from a zero amount.
                            fun ln(k: String): Long? = try { r.getLong(k).takeIf { !r.wasNull() } } catch (e: Exception) { null }
                            val tutar = ln("tutar")
                            // Blank parts are dropped before joining, so a row with only cari_ad
                            // "X" and tutar 1500 gives "X · " followed by tlBirim(1500), with no
                            // empty segment.
                            val detay = listOf(
                                s("cari_ad"), s("detay"),
                                tutar?.let { tlBirim(it) }.orEmpty()
                            ).filter { it.isNotBlank() }.joinToString(" · ")
                            // kullanıcı alanı eski sürümden gelen kayıtları işaretler
                            vt.calistir(
                                "INSERT INTO gunluk(zaman, kullanici, islem, detay) VALUES (?,?,?,?)",
                                s("zaman"), "1.x", s("islem"), detay
                            )
                            n++
                        }
                    }
                }
            } catch (e: SQLException) {
                // Only a missing gunluk table is tolerated; other failures escape and leave
                // aktarim_gunluk unset.
                if (e.message?.contains("no such table") != true) throw e
            }
            vt.ayarYaz("aktarim_gunluk", simdiIso())
        }
    }
    return if (n > 0) "$n günlük kaydı" else null
}

// ─── Günlük kayıtları ekranı ──────────────────────────────────────────────────

@Composable
fun KayitlarAyari() {
    // The shown day starts at today, and the forward button never moves it past today.
    var gun by remember { mutableStateOf(LocalDate.now()) }
    var arama by remember { mutableStateOf("") }
    // Keyed on gun and arama, so the query runs again only when one of them changes; any failure
    // shows an empty list instead of crashing the screen.
    val satirlar = remember(gun, arama) {
        try {
            val vt = Depolar.vt
            if (arama.isBlank())
                // LocalDate prints as yyyy-MM-dd, so this prefix matches every zaman stored in ISO
                // form for that day.
                vt.sorgu("SELECT * FROM gunluk WHERE zaman LIKE ? ORDER BY id DESC", "$gun%") {
                    GunlukSatiri(it.getString("zaman"), it.getString("kullanici"),
                        it.getString("islem"), it.getString("detay"))
                }
            else {
                // A search ignores the day, matches islem or detay anywhere, and returns at most
                // 300 rows, newest first.
                val q = "%${arama.trim()}%"
                vt.sorgu("SELECT * FROM gunluk WHERE islem LIKE ? OR detay LIKE ? ORDER BY id DESC LIMIT 300", q, q) {
                    GunlukSatiri(it.getString("zaman"), it.getString("kullanici"),
                        it.getString("islem"), it.getString("detay"))
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            CamDugme("◀ Önceki gün") { gun = gun.minusDays(1) }
            Text("${goster(gun)}  ${gunAdi(gun)}", color = Renk.altin, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Increments only while gun is before today.
            CamDugme("Sonraki gün ▶") { if (gun < LocalDate.now()) gun = gun.plusDays(1) }
            if (gun != LocalDate.now()) CamDugme("Bugün") { gun = LocalDate.now() }
            Spacer(Modifier.weight(1f))
            // The current rows and search text are passed on, so the printout matches what is on
            // screen.
            CamDugme("Yazdır / PDF", icon = Simge.yazdir) { yazdir(gun, satirlar, arama) }
        }

        AramaKutusu(arama, { arama = it }, "Tüm kayıtlarda ara (cari, servis no, işlem…)", Modifier.fillMaxWidth())
        Text(
            if (arama.isBlank()) "${satirlar.size} işlem" else "\"${arama.trim()}\" için ${satirlar.size} kayıt",
            color = Renk.soluk, fontSize = 12.sp,
        )

        if (satirlar.isEmpty())
            Text(if (arama.isBlank()) "Bu gün için kayıt yok." else "Sonuç yok.",
                color = Renk.soluk, modifier = Modifier.padding(vertical = 30.dp))

        satirlar.forEach { s ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Renk.yazi.copy(alpha = 0.035f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // drop(11).take(5) cuts HH:mm out of an ISO timestamp, e.g. "…T14:05:30" gives
                // "14:05"; in search mode the date is added, because results span several days.
                Text(if (arama.isBlank()) s.zaman.drop(11).take(5)
                     else "${tarihGoster(s.zaman)} ${s.zaman.drop(11).take(5)}",
                    color = Renk.soluk, fontSize = 12.sp, modifier = Modifier.width(if (arama.isBlank()) 44.dp else 120.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.islem, color = Renk.yazi, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (s.detay.isNotBlank())
                        Text(s.detay, color = Renk.soluk, fontSize = 12.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Rows imported from the older data carry "1.x" here, so they show that badge.
                if (s.kullanici.isNotBlank()) Rozet(s.kullanici, Renk.mavi)
            }
        }
    }
}

/**
 * Builds the printout as an HTML heading, a subtitle and a four-column table; search text, islem,
 * detay and kullanici pass through Belge.h before being appended.
 */
private fun yazdir(gun: LocalDate, l: List<GunlukSatiri>, arama: String) {
    val h1 = Belge::h
    val sb = StringBuilder("<h1>İşlem günlüğü</h1><div class=\"alt\">")
        .append(if (arama.isBlank()) "${goster(gun)} ${gunAdi(gun)}" else "Arama: ${h1(arama)}").append(" · ${l.size} işlem</div>")
    sb.append("<table><thead><tr><th>Zaman</th><th>İşlem</th><th>Detay</th><th>Kullanıcı</th></tr></thead><tbody>")
    l.forEach { s ->
        sb.append("<tr><td>").append(tarihGoster(s.zaman)).append(" ").append(s.zaman.drop(11).take(5)).append("</td><td>")
            .append(h1(s.islem)).append("</td><td>").append(h1(s.detay)).append("</td><td>")
            .append(h1(s.kullanici)).append("</td></tr>")
    }
    sb.append("</tbody></table>")
    // The table is wrapped by Belge.sayfa and handed to Belge.ac with the "gunluk-" prefix.
    Belge.ac("gunluk-", Belge.sayfa("İşlem günlüğü", sb.toString()))
}
