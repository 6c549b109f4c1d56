/*
 * Converts between record ids and zero-padded barcode text, and encodes 3x3 pattern locks as
 * "desen:"-prefixed digit strings that decode back into point lists.
 */
package dorlelin.veri

/** Servis no/barkodu: kaydın id'sinden 6 haneli, başına sıfır dolgulu metin. */
fun servisBarkodu(id: Long): String =
    id.toString().padStart(6, '0')

/** Barkoddan servis no çıkarır ('#' işareti opsiyonel; 1-7 rakam kabul,
 *  sıfır ve daha uzunları reddedilir). Çözülemezse null. */
fun servisBarkodCoz(s: String): Long? {
    val k = s.trim().removePrefix("#")
    // The length cap runs before parsing, so toLongOrNull never meets an overflowing string;
    // "0000005" passes and parses to 5.
    if (k.isEmpty() || k.length > 7 || !k.all { it.isDigit() }) return null
    return k.toLongOrNull()?.takeIf { it > 0 }
}

/** Desen biçimi: "desen:" + rakamlar (1..9 = 3x3 ızgaranın noktaları).
 *  Düz şifrelerden ("1234") ayrışması önekle olur. */
fun desenMi(s: String): Boolean = s.startsWith("desen:")

/**
 * Non-digit characters and 0 are dropped silently, so "desen:1a05" yields [1, 5].
 */
fun desenNoktalari(s: String): List<Int> =
    s.removePrefix("desen:").mapNotNull { it.digitToIntOrNull()?.takeIf { n -> n in 1..9 } }

fun desenKodla(noktalar: List<Int>): String =
    "desen:" + noktalar.joinToString("")

/** Desen deseni insan-okur metne (örn. desen:159874236 → "1-5-9-8-7-4-2-3-6"). */
fun desenYazi(s: String): String =
    desenNoktalari(s).joinToString("-")
