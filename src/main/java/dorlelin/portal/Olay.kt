/*
 * Models a Nostr event and moves it between three forms: a signed value built by olustur from
 * Kimlik's keys, a loosely typed parse result turned into an event by coz and cozMetin, and JSON
 * text produced by json. olustur hashes exactly the fields it stores and then signs that id, so
 * the signature stays bound to the content. Decoding reports bad input as null rather than
 * throwing.
 */
package dorlelin.portal

/**
 * Bir Nostr olayi.
 *
 * Yazar kimligi, zaman, tur, etiketler ve icerik id'ye baglanir;
 * imza o id'yi imzalar.
 */
data class Olay(
    val id: String,
    val yazar: String,
    val zaman: Long,
    val tur: Int,
    val etiketler: List<List<String>>,
    val icerik: String,
    val imza: String
) {
    /** [ad] etiketinin ilk degeri. */
    fun etiket(ad: String): String? =
        etiketler.firstOrNull { it.size >= 2 && it[0] == ad }?.get(1)

    /** [ad] adli tum etiketler. */
    fun etiketTum(ad: String): List<List<String>> =
        etiketler.filter { it.isNotEmpty() && it[0] == ad }

    /** JSON dize gosterimi. */
    fun json(): String = buildString {
        // Field names follow the Nostr wire format, and tags and content are serialized through
        // NostrKripto helpers.
        append("{")
        append("\"id\":\"").append(id).append("\",")
        append("\"pubkey\":\"").append(yazar).append("\",")
        append("\"created_at\":").append(zaman).append(",")
        append("\"kind\":").append(tur).append(",")
        append("\"tags\":").append(NostrKripto.etiketlerJson(etiketler)).append(",")
        append("\"content\":").append(NostrKripto.jsonMetin(icerik)).append(",")
        append("\"sig\":\"").append(imza).append("\"")
        append("}")
    }

    companion object {
        /** Yeni olayi kurar ve gizli anahtarla imzalar. */
        fun olustur(tur: Int, etiketler: List<List<String>>, icerik: String,
                    zaman: Long = System.currentTimeMillis() / 1000): Olay {
            val yazar = Kimlik.acik
            // The same zaman is both hashed and stored, so a later recomputation of the id over
            // these fields gives the same result.
            val id = NostrKripto.olayId(yazar, zaman, tur, etiketler, icerik)
            // The signature covers the id's decoded bytes, not its hex text.
            val imza = NostrKripto.hex(
                NostrKripto.imzala(NostrKripto.hexCoz(id), Kimlik.gizli()))
            // If olayId or hex yields null, the !! throws instead of returning an unsigned event.
            return Olay(id!!, yazar, zaman, tur, etiketler, icerik, imza!!)
        }

        /** Serbest nesneden olay coz. Bozuksa ya da id/pubkey 64 karakter degilse null. */
        fun coz(v: Any?): Olay? {
            // A missing id, pubkey, created_at or kind makes a !! throw, which the catch turns
            // into null. Null tag items become "" and other items use toString, so a number 5
            // becomes "5".
            return try {
                val m = harita(v)
                Olay(
                    id = metinMi(m["id"])!!,
                    yazar = metinMi(m["pubkey"])!!,
                    zaman = sayiMi(m["created_at"])!!,
                    tur = sayiMi(m["kind"])!!.toInt(),
                    etiketler = liste(m["tags"]).map { t ->
                        liste(t).map { it?.toString() ?: "" }
                    },
                    icerik = metinMi(m["content"]) ?: "",
                    imza = metinMi(m["sig"]) ?: ""
                ).takeIf { it.id.length == 64 && it.yazar.length == 64 }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A MiniJson parse error also yields null.
         */
        fun cozMetin(s: String): Olay? = try {
            coz(MiniJson.coz(s))
        } catch (e: Exception) {
            null
        }
    }
}
