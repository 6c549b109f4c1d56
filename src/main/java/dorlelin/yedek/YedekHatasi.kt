package dorlelin.yedek

/** Yedek işlemlerinde fırlatılan hata; [mesaj] açıklamadır. */
class YedekHatasi(mesaj: String) : Exception(mesaj)
