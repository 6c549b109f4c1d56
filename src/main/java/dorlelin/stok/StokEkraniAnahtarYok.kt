/*
 * Key or content-type selector that gives null for every item.
 */
package dorlelin.stok

// Her öğe için null döndüren varsayılan lambda.
internal object StokEkraniAnahtarYok : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
