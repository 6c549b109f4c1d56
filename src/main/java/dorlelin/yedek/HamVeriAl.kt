package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Kullanıcı adı ve kodla yedeğin ham verisini getirir. */
internal suspend fun hamVeriAl(
    a: GyAdim, kadi: MutableState<String>, kod: MutableState<String>
): ByteArray = GeriYukleme.anahtarBul((a as GyAdim.Hazir).h, kadi.value, kod.value)
