/*
 * Closes the database if it is ready, then applies the backup.
 */
package dorlelin.yedek

import dorlelin.Depolar
import java.io.File

/** VT açıksa önce kapatır, sonra yedeği uygular. */
internal suspend fun uygulaDosya(a: GyAdim, ham: ByteArray): File {
    if (Depolar.vtHazir()) Depolar.vt.kapat()
    // The cast throws unless the step is Hazir.
    return GeriYukleme.uygula((a as GyAdim.Hazir).h, ham)
}
