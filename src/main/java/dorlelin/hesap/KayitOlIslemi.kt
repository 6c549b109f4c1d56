/*
 * Submits a registration by reading four Compose states once, at call time, and passing their
 * values to HesapApi.kayitOl.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun kayitOlIslemi(
    eposta: MutableState<String>,
    sifre: MutableState<String>,
    eKod: MutableState<String>,
    f: MutableState<Firma>
) {
    // The first argument is always an empty string.
    dorlelin.yedek.HesapApi.kayitOl(
        "",
        eposta.value,
        sifre.value,
        eKod.value,
        f.value.ad
    )
}
