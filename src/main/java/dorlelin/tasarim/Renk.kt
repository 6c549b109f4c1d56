/*
 * Supplies theme-aware colours as getters that choose a dark or light value from Tema.koyu on
 * every read, so composables reading them follow theme changes.
 */
package dorlelin.tasarim

import androidx.compose.ui.graphics.Color

/** Temaya duyarlı renkler. */
object Renk {
    val zemin: Color get() = if (Tema.koyu) Color(0xFF0B0A12) else Color(0xFFF3F4F8)
    val kart: Color get() = if (Tema.koyu) Color(0xFF17161F) else Color.White
    val pencere1: Color get() = if (Tema.koyu) Color(0xFF1C1B2A) else Color.White
    val pencere2: Color get() = if (Tema.koyu) Color(0xFF121119) else Color.White
    val yazi: Color get() = if (Tema.koyu) Color(0xFFF3F1FF) else Color(0xFF16151F)
    val soluk: Color get() = if (Tema.koyu) Color(0xFF9C99B3) else Color(0xFF6B6880)
    /**
     * In dark mode the line is translucent white instead of a fixed shade.
     */
    val cizgi: Color get() = if (Tema.koyu) Color.White.copy(alpha = 0.09f) else Color(0xFFE2E1EA)
    /** Ayraç/çubuk gibi hafif dokunuşlar. */
    val yuzey: Color get() = yazi.copy(alpha = if (Tema.koyu) 0.05f else 0.035f)
    /**
     * Derived from yazi, so it is the text colour at low alpha, stronger than yuzey.
     */
    val yuzeyGuclu: Color get() = yazi.copy(alpha = if (Tema.koyu) 0.09f else 0.07f)
    val altin: Color get() = if (Tema.koyu) Color(0xFFF6D38A) else Color(0xFFB7791F)
    val altinKoyu: Color get() = if (Tema.koyu) Color(0xFFD99A3A) else Color(0xFF975A16)
    val altinUstu: Color get() = if (Tema.koyu) Color(0xFF1A1206) else Color.White
    val kirmizi: Color get() = if (Tema.koyu) Color(0xFFFF8FA3) else Color(0xFFC62828)
    val yesil: Color get() = if (Tema.koyu) Color(0xFF6EE7A8) else Color(0xFF2E7D32)
    /**
     * Same value in both themes.
     */
    val turuncu: Color get() = Color(0xFFF59E0B)
    val mavi: Color get() = Color(0xFF3B82F6)
    /**
     * Plain val set once, not a getter, so it ignores the theme.
     */
    val mor: Color = Color(0xFF7654FF)
    /** İnce ayraç çizgisi. */
    val ayrac: Color get() = cizgi
    // Öteki dosyaların aynı renkleri andığı adlar.
    val tehlike: Color get() = kirmizi
    val vurgu: Color get() = altin
    val altın: Color get() = altin
    val yuzeyAlt: Color get() = yuzey
    val metin: Color get() = yazi
    val anaMetin: Color get() = yazi
    val metniSoluk: Color get() = soluk
    val aciklama: Color get() = soluk
}

/** Etiket önizlemesinin çerçeve ve soluk yazı renkleri. */
object Bg {
    val Border: Color get() = Renk.cizgi
    val Muted: Color get() = Renk.soluk
}
