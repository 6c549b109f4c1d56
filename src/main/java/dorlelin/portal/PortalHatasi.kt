package dorlelin.portal

/** Portal işlemlerinde oluşan hata. */
class PortalHatasi(mesaj: String) : Exception(mesaj)
