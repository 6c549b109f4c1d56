package dorlelin.ekran

/** Varsayılan içerik tipi: her öge için null. */
private val AramaSonuclariCariTipi: (Any?) -> Any? = { null }
