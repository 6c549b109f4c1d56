package dorlelin.ekran

/** Varsayılan içerik tipi: her öge için null. */
internal val AramaSonuclariCariTipi: (Any?) -> Any? = { null }
