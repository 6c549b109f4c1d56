/*
 * One dated debt or collection movement on a cari account, with amount and note.
 */
package dorlelin.veresiye

data class Hareket(
    val id: Long = 0,
    val cariId: Long,
    val tarih: String,
    /** true => borç, false => tahsilat. */
    val borc: Boolean,
    val tutar: Long,
    val aciklama: String = "",
    /** İşlemi yapan kullanıcı. */
    val kullanici: String = ""
)
