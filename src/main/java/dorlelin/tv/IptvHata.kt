package dorlelin.tv

/** IPTV işlemlerinde fırlatılan hata. */
class IptvHata(mesaj: String) : Exception(mesaj)
