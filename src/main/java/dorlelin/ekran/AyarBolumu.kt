/*
 * Defines the settings sections in a fixed order, each with a title, a one-line description and an
 * icon.
 */
package dorlelin.ekran

import androidx.compose.ui.graphics.vector.ImageVector

import dorlelin.tasarim.Simge

/**
 * simge is a function rather than a value, so the icon is taken from Simge only when it is called,
 * and it may be null.
 */
private enum class AyarBolumu(val ad: String, val aciklama: String, val simge: () -> ImageVector?) {
    FIRMA("Firma bilgileri", "Fiş, ekstre, etiket ve pazar yerinde kullanılır.", { Simge.magaza2 }),
    KULLANICI("Kullanıcılar", "Her çalışan kendi hesabıyla girer; kim ne yaptı günlükte görünür.", { Simge.kisiler }),
    SIFREM("Şifrem", "Kendi şifrenizi değiştirin.", { Simge.anahtar }),
    ETIKET("Etiket", "Etiket yazıcısı, ölçü ve servis etiketinde yazanlar.", { Simge.yazdir }),
    SERVIS("Servis mesajları", "Müşteriye giden WhatsApp mesaj şablonları.", { Simge.whatsapp }),
    GORUNUM("Görünüm", "Tema ve yazı büyüklüğü (bu bilgisayara özel).", { Simge.gunes }),
    YEDEK("Yedekleme", "Otomatik yedek, Ay Pro sunucusu ve geri yükleme.", { Simge.sunucu }),
    GUVENLIK("Güvenlik", "Veri şifreleme ve yedek kilidi.", { Simge.kalkan }),
    /**
     * Declaration order sets each ordinal and the order of entries, so moving a line reorders
     * anything that iterates them.
     */
    KAYITLAR("Kayıtlar", "Yapılan işlemlerin listesi (işlem günlüğü).", { Simge.liste }),
}
