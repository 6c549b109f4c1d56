package dorlelin.ekran

/** Varsayılan içerik tipi: her öge için null. */
private val AramaSonuclariServisTipi: (Any?) -> Any? = { null }
