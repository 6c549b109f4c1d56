/*
 * Holds one user's identity, role, password, permission set and activity timestamps. Computed
 * properties derive display values from these fields: an admin check, a first name, two-letter
 * initials, and a colour pair that admins lack.
 */
package dorlelin.hesap

import androidx.compose.ui.graphics.Color
import dorlelin.TR
import dorlelin.simdiIso

/**
 * Uygulamayı kullanabilen kişi.
 */
data class Kullanici(
    val id: Long = 0,
    val ad: String,
    val kadi: String,
    val rol: Rol,
    val sifre: String,
    val izinler: Set<Izin>,
    val aktif: Boolean = true,
    val eklenme: String = simdiIso(),
    val sonGiris: String = ""
) {
    val yonetici: Boolean get() = rol == Rol.YONETICI

    /**
     * If ad is blank, split yields a single empty string and takeIf rejects it, so kadi is
     * returned.
     */
    val ilkAd: String
        get() = ad.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() } ?: kadi

    val basHarfler: String
        get() {
            // For example, "Ayşe Nur Kaya" gives "AK" and "Ayşe" gives "AY"; if ad is blank, the
            // first two letters of kadi are used.
            val p = ad.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            return when {
                p.isEmpty() -> kadi.take(2).uppercase(TR)
                p.size == 1 -> p[0].take(2).uppercase(TR)
                else -> (p.first().take(1) + p.last().take(1)).uppercase(TR)
            }
        }

    /** id'ye göre 4 renk çiftinden biri. Yöneticide yok. */
    val renkler: List<Color>?
        get() {
            if (yonetici) return null
            val I = Color(0xFF3B82F6); val IM = Color(0xFF7C3AED)
            val V = Color(0xFFEC4899); val VM = Color(0xFFA855F7)
            val P = Color(0xFF10B981); val PM = Color(0xFF0EA5E9)
            val R = Color(0xFFF97316); val RM = Color(0xFFE11D48)
            // An id of 5 gives 1, the V pair. A negative id such as -1 gives -1 and falls to the
            // else pair.
            return when (id % 4) {
                0L -> listOf(I, IM)
                1L -> listOf(V, VM)
                2L -> listOf(P, PM)
                else -> listOf(R, RM)
            }
        }
}
