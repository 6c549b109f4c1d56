/*
 * Shared window colours: two dark backgrounds, bright and dimmed text, and a blue accent.
 */
package dorlelin.tv

import java.awt.Color

// Görsel sabitler.
internal val ARKA = Color(0x10, 0x14, 0x1D)
internal val ARKA_UST = Color(0x20, 0x28, 0x38)
internal val YAZI = Color(0xE9, 0xED, 0xF5)
internal val SOLUK_YAZI = Color(0x8C, 0x95, 0xAA)
internal val VURGU_RENGI = Color(0x4C, 0x8D, 0xFF)
