/*
 * Sends the draft's form state through PortalGonder.ilan and returns the Ilan that comes back. The
 * draft supplies t.d, the sold flag and the source request id.
 */
package dorlelin.portal

import androidx.compose.runtime.MutableState

/**
 * "Yayınla" ve "Güncelle" düğmelerini çalıştırır.
 * Form alanları kırpılarak gönderilir; taslağın satıldı bilgisi ve istek kaynağı aktarılır.
 */
internal suspend fun ilanYayinla(
    t: IlanTaslak,
    f: Long,
    urller: List<String>,
    tur: MutableState<IlanTuru>,
    baslik: MutableState<String>,
    aciklama: MutableState<String>,
    il: MutableState<String>,
    ilce: MutableState<String>,
): Ilan? {
    // Only the text fields are trimmed. The price in f and the photo URLs are passed on exactly as
    // given.
    val basilan = PortalGonder.ilan(
        d = t.d,
        tur = tur.value,
        baslik = baslik.value.trim(),
        aciklama = aciklama.value.trim(),
        fiyat = f,
        il = il.value.trim(),
        ilce = ilce.value.trim(),
        fotolar = urller,
        satildi = t.satildi,
        kaynak = t.kaynak,
    )
    return basilan
}
