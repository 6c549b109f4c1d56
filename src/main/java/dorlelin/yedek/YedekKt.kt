/*
 * Declares package-level constants for backup file naming; the extension includes its leading dot.
 */
package dorlelin.yedek

import java.time.format.DateTimeFormatter

const val YEDEK_UZANTI = ".aypy"
private const val YEREL_SAKLA = 10

// Yedek dosya adlarındaki tarih biçimi.
internal val AD_BICIMI = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
