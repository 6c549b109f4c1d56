package dorlelin.ekran

/** Varsayılan içerik tipi: her öge için null. */
internal val AramaSonuclariServisTipi: (Any?) -> Any? = { null }
