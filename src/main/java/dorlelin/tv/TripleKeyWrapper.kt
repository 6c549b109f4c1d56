/*
 * Lets a key function written for triples serve a lazy list that asks by position; an out-of-range
 * index throws.
 */
package dorlelin.tv

// Dizini listedeki öğeye çevirip anahtar fonksiyonuna verir.
internal class TripleKeyWrapper(private val k: (Triple<String, String, Int>) -> Any?, private val list: List<Triple<String, String, Int>>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = k(list[p1])
}
