/*
 * Code 128 modules for the label barcodes, encoded by ZXing's Code128Writer: one character per
 * module, '1' a bar and '0' a space, without quiet zones (the drawers leave those white).
 */
package dorlelin.etiket

import com.google.zxing.oned.Code128Writer

object Code128 {
    fun moduller(metin: String): String =
        Code128Writer().encode(metin).joinToString("") { if (it) "1" else "0" }
}
