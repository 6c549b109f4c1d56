/*
 * Returns null for whatever item it gets, without reading it.
 */
package dorlelin.kasa

internal object KasaEkraniItems10DefaultKey :
    kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
