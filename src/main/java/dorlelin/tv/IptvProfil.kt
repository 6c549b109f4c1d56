/*
 * Holds an IPTV list profile and converts it to and from a string-keyed map: haritaya writes every
 * field, and haritadan reads them back, filling defaults where values are blank.
 */
package dorlelin.tv

import dorlelin.str

/**
 * IPTV profil modeli. userAgent boşsa VLC UA kullanılır, canliBicim boşsa "ts" olur.
 */
data class IptvProfil(
    val id: String,
    val ad: String,
    val tur: ProfilTuru,
    val adres: String,
    val kullanici: String = "",
    val sifre: String = "",
    val epgAdres: String = "",
    val userAgent: String = "",
    val canliBicim: String = "ts",
) {
    /**
     * Stores tur by its enum name so that haritadan can match it back.
     */
    fun haritaya(): Map<String, Any> = mapOf(
        "id" to id, "ad" to ad, "tur" to tur.name, "adres" to adres,
        "kullanici" to kullanici, "sifre" to sifre, "epgAdres" to epgAdres,
        "userAgent" to userAgent, "canliBicim" to canliBicim,
    )

    val ua: String
        get() = if (userAgent.isBlank()) "VLC/3.0.24 LibVLC/3.0.24" else userAgent

    companion object {
        /**
         * Any tur other than exactly "XTREAM" becomes M3U, a blank id gets a fresh yeniId, and a
         * blank ad becomes "Liste".
         */
        fun haritadan(m: Map<String, Any?>): IptvProfil = IptvProfil(
            id = str(m, "id").ifBlank { yeniId() },
            ad = str(m, "ad").ifBlank { "Liste" },
            tur = if (str(m, "tur") == "XTREAM") ProfilTuru.XTREAM else ProfilTuru.M3U,
            adres = str(m, "adres"),
            kullanici = str(m, "kullanici"),
            sifre = str(m, "sifre"),
            epgAdres = str(m, "epgAdres"),
            userAgent = str(m, "userAgent"),
            canliBicim = str(m, "canliBicim").ifBlank { "ts" },
        )

        /**
         * Joins the current time and a random whole number below one million, both written in base
         * 36.
         */
        fun yeniId(): String =
            System.currentTimeMillis().toString(36) +
                (Math.random() * 1_000_000).toLong().toString(36)
    }
}
