/*
 * Lists the app's sections in a fixed order, each with long and short labels, two colors, an icon
 * and a description. Gezinme stores one of them as the current section.
 */
package dorlelin.ekran

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import dorlelin.tasarim.Simge

/**
 * simge is a lambda, so the Simge icon is read only when it is invoked, not when the enum
 * initializes, and aciklama may be empty, as it is for ANA.
 */
enum class Kisim(val ad: String, val kisa: String, val renk: Color, val renk2: Color, val simge: () -> ImageVector, val aciklama: String) {
    ANA("Ana sayfa", "Ana", Color(0xFF7654FF), Color(0xFF4F35D6), { Simge.ev }, ""),
    VERESIYE("Veresiye", "Veresiye", Color(0xFFF59E0B), Color(0xFFEF4444), { Simge.defter }, "Cariler, borç ve tahsilat"),
    KASA("Kasa", "Kasa", Color(0xFF10B981), Color(0xFF0EA5E9), { Simge.kart }, "Gelir, gider, takvim"),
    SERVIS("Servis", "Servis", Color(0xFF3B82F6), Color(0xFF7C3AED), { Simge.tamir }, "Tamir kayıtları ve etiket"),
    STOK("Stok", "Stok", Color(0xFF6366F1), Color(0xFF06B6D4), { Simge.kutu }, "Ürünler, barkod, satış"),
    IKINCI("Cihazlar", "Cihaz", Color(0xFFE11D48), Color(0xFFF472B6), { Simge.takas }, "Cihaz alım ve satım"),
    PAZAR("Pazar yeri", "Pazar", Color(0xFFF97316), Color(0xFFDB2777), { Simge.magaza }, "Dükkânlar arası ilanlar"),
    SOHBET("Sohbet", "Sohbet", Color(0xFF14B8A6), Color(0xFF6366F1), { Simge.mesaj }, "Dükkânlarla mesajlaşma"),
}
