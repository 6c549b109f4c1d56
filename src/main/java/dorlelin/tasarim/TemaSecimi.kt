package dorlelin.tasarim

/** İki tema: GECE (premium koyu) ve GÜNDÜZ (açık). */
enum class TemaSecimi(val ad: String) { GECE("Gece (premium)"), GUNDUZ("Gündüz") }
