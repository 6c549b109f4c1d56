package dorlelin.yedek

import androidx.compose.runtime.MutableState

/** Yedek için hesaba e-posta ve şifreyle giriş yapar. */
suspend fun yedekEpostaGirisi(
    eposta: MutableState<String>,
    epostaSifre: MutableState<String>,
):
    String? = HesapApi.yedekIcinGiris(
    eposta.value,
    epostaSifre.value,
)
