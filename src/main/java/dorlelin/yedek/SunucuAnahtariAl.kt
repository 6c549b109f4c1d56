package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Sunucuya giriş yapar; erişim anahtarını döner. */
internal suspend fun sunucuAnahtariAl(
    sunucuTel: MutableState<String>, sunucuKadi: MutableState<String>,
    sunucuSifre: MutableState<String>
): String = YedekSunucu
    .erisimGiris(sunucuTel.value, sunucuKadi.value, sunucuSifre.value).second
