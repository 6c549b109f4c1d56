package dorlelin.yedek

import java.io.File

/** Bir yedek dosyasını geri yükleme için hazırlar. */
suspend fun geriYuklemeHazirla(f: File): GeriYukleme.Hazirlik =
    GeriYukleme.hazirla(f)
