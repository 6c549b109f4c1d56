package dorlelin.portal

/** Sohbet listesinde bir satır: karşı taraf, son mesaj, okunmamış mesaj sayısı. */
data class SohbetOzeti(val karsi: String, val son: Mesaj, val okunmamis: Int)
