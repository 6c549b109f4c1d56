package dorlelin.ekran

internal object UcuncuVarsayilan : (Any?) -> Nothing? { override fun invoke(i: Any?): Nothing? = null }
