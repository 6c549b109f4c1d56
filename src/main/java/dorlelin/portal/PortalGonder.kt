/*
 * Builds Nostr events for listings, private messages and public channel posts, and publishes each
 * one through Relay.yayinla before updating PortalDepo. Listing removal and sold-marking both call
 * ilan again with the listing's existing d value, so the new kind-30402 event carries the same
 * address as the earlier one.
 */
package dorlelin.portal

/**
 * İlan yayınlama, ilan kaldırma, satıldı işaretleme, sohbet mesajı ve
 * genel kanal gönderimi. Her şey Nostr olayı olarak röleye yayınlanır;
 * sohbet mesajları şifrelenerek gider (NostrKripto.sifrele).
 */
object PortalGonder {

    /** Yeni ilan yayınla veya güncelle (aynı [d] güncellemek için). Dönüş: ilan deposundaki hali. */
    fun ilan(
        d: String?,
        tur: IlanTuru,
        baslik: String,
        aciklama: String,
        fiyat: Long,
        il: String,
        ilce: String,
        fotolar: List<String>,
        satildi: Boolean,
        kaynak: String,
        silindi: Boolean = false
    ): Ilan? {
        // A null or blank d gets a fresh id from Portal.yeniKimlikNo, while a non-blank d is kept
        // so the event targets that existing listing.
        val kimlik = d?.ifBlank { null } ?: Portal.yeniKimlikNo()
        val et = mutableListOf<List<String>>()
        et.add(listOf("d", kimlik))
        et.add(listOf("title", baslik))
        // The summary is the description's first line, cut to 140 characters; an empty description
        // gives an empty summary.
        et.add(listOf("summary", aciklama.lineSequence().firstOrNull()?.take(140) ?: ""))
        et.add(listOf("published_at", (System.currentTimeMillis() / 1000).toString()))
        et.add(listOf("t", ETIKET_DORLELIN))
        et.add(listOf("t", tur.kod))
        et.add(listOf("dorlelin_tur", tur.kod))
        // Integer division drops the remainder, e.g. 12599 becomes "125", and a price of zero or
        // less adds no price tag.
        if (fiyat > 0) et.add(listOf("price", (fiyat / 100).toString(), "TRY"))
        // Blank parts are skipped, so if both ilce and il are blank no location tag is added.
        val konum = listOf(ilce, il).filter { it.isNotBlank() }.joinToString(", ")
        if (konum.isNotBlank()) et.add(listOf("location", konum))
        if (il.isNotBlank()) et.add(listOf("dorlelin_il", il))
        if (ilce.isNotBlank()) et.add(listOf("dorlelin_ilce", ilce))
        for (url in fotolar) et.add(listOf("image", url))
        if (kaynak.isNotBlank()) et.add(listOf("dorlelin_kaynak", kaynak))
        // A deleted status overrides sold.
        et.add(listOf("status", if (silindi) "deleted" else if (satildi) "sold" else "active"))
        val o = Olay.olustur(30402, et, aciklama)
        Relay.yayinla(o)
        // Looks the listing up by its "30402:author:d" address, so the result can be null.
        return PortalDepo.ilan("30402:" + o.yazar + ":" + kimlik)
    }

    /** İlan kaldır: [d] etiketiyle aynı kimlikli, durum=deleted boş ilan yayınla. */
    fun ilanKaldir(i: Ilan) {
        // Keeps only the title and type, and sends an empty description, price and location.
        PortalGonder.ilan(i.d, i.tur, i.baslik, "", 0, "", "", emptyList(),
            satildi = false, kaynak = "", silindi = true)
    }

    fun ilanSatildi(i: Ilan, satildi: Boolean) {
        PortalGonder.ilan(i.d, i.tur, i.baslik, i.aciklama, i.fiyat, i.il, i.ilce,
            i.fotolar, satildi = satildi, kaynak = i.kaynak)
    }

    /** [karsi] alıcısına gizli sohbet mesajı gönder. */
    fun mesaj(karsi: String, metin: String, ilan: Ilan? = null) {
        val yk = mutableMapOf<String, Any>()
        yk["v"] = 1L
        yk["m"] = metin
        if (ilan != null) {
            yk["ilan"] = ilan.adres
            yk["ib"] = ilan.baslik
        }
        val yuk = MiniJson.yaz(yk)
        // The JSON payload is encrypted with a key derived for the recipient, who is named in the
        // p tag.
        val sk = NostrKripto.sifrele(yuk, Kimlik.sohbetAnahtari(karsi))
        val o = Olay.olustur(4, listOf(listOf("p", karsi)), sk)
        Relay.yayinla(o)
        PortalDepo.okunduYap(karsi)
    }

    /** Herkese açık genel kanala kısa mesaj. */
    fun genel(metin: String) {
        // A plain kind-1 note tagged with the public channel tag.
        val o = Olay.olustur(1, listOf(listOf("t", ETIKET_GENEL)), metin)
        Relay.yayinla(o)
        PortalDepo.okunduYap("genel")
    }
}
