/*
 * Lists the permissions a Kullanici can hold in its izinler set. Each one pairs a short name with
 * a description of the actions it covers.
 */
package dorlelin.hesap

enum class Izin(val ad: String, val aciklama: String) {
    SATIS("Satış, servis ve tahsilat", "Borç yazma, tahsilat, servis kaydı, teslim, gelir/gider"),
    KASA("Kasa raporları", "Günlük/aylık gelir-gider, takvim, kasa toplamları"),
    ALIS("Alış fiyatı ve kâr", "Stok ve ikinci elde alış fiyatlarını ve kârı görme"),
    SILME("Kayıt silme", "Cari, hareket, servis, ürün ve kasa kaydı silme"),
    /**
     * This only closes a cari's balance. Deleting records is left to SILME.
     */
    SIFIRLA("Hesabı sıfırlama", "Carinin bakiyesini kapatma"),
    AYARLAR("Ayarlar", "Yedek, firma bilgileri, etiket, sunucu"),
    PAZAR("Pazar yeri ve sohbet", "İlan verme, dükkânlarla mesajlaşma")
}
