/*
 * Code 128 encoder for the label barcodes: moduller turns a text into its module string, '1' for
 * a bar module and '0' for a space, start and check symbols and the stop pattern included, quiet
 * zones left out. Digit runs of even length use code set C (two digits a symbol), anything else
 * code set B; an odd digit string ends with its last digit in set B.
 */
package dorlelin.etiket

internal object Code128 {
    // Çubuk/boşluk genişlikleri, değer sırasıyla (0–102), ardından Start A/B/C (103–105).
    private val DESEN = listOf(
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232",
    )
    private const val DUR = "2331112"
    private const val START_B = 104
    private const val START_C = 105
    private const val KOD_B = 100

    fun moduller(metin: String): String {
        require(metin.isNotEmpty() && metin.all { it.code in 32..126 }) { "Barkoda yazılamayan karakter: $metin" }
        val degerler = mutableListOf<Int>()
        if (metin.length >= 2 && metin.all { it.isDigit() }) {
            degerler += START_C
            val cift = metin.length - metin.length % 2
            for (i in 0 until cift step 2) degerler += metin.substring(i, i + 2).toInt()
            if (cift < metin.length) { degerler += KOD_B; degerler += metin.last().code - 32 }
        } else {
            degerler += START_B
            metin.forEach { degerler += it.code - 32 }
        }
        // Sağlama: başlangıç değeri + her simgenin sırası × değeri, 103'e göre.
        val sagla = (degerler[0] + degerler.drop(1).withIndex().sumOf { (i, d) -> (i + 1) * d }) % 103
        val sb = StringBuilder()
        (degerler + sagla).forEach { sb.append(genislik(DESEN[it])) }
        return sb.append(genislik(DUR)).toString()
    }

    // "212222" → 11 modül: sırayla çubuk ('1') ve boşluk ('0').
    private fun genislik(desen: String): String = buildString {
        desen.forEachIndexed { i, c -> repeat(c - '0') { append(if (i % 2 == 0) '1' else '0') } }
    }
}
