package dorlelin.yedek

import dorlelin.Depolar
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Testlerin veri klasörü (pom APPDATA'yı target altına verir) ve stubs/sunucu.py (testler için). */
object TestOrtam {
    /** Başka bilgisayar gibi: veri klasöründe hiçbir şey yok. */
    fun tazeKlasor() {
        if (Depolar.vtHazir()) Depolar.vt.kapat()
        Klasor.kok.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun vtAc(): Vt = Vt.ac().also { Depolar.vt = it }

    /** python3 stubs/sunucu.py, boş bir veri klasörüyle; [adres] ona gider. */
    class Sunucu : AutoCloseable {
        val veri: File = Files.createTempDirectory("dorlelin-sunucu").toFile()
        private val port = ServerSocket(0).use { it.localPort }
        private val surec = ProcessBuilder("python3", "stubs/sunucu.py", "--port", "$port", "--veri", veri.path)
            .redirectErrorStream(true).redirectOutput(File(veri, "gunluk.txt")).start()
        val adres = "http://127.0.0.1:$port"

        init {
            var n = 0
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(++n < 100) { "sunucu açılmadı" }
                Thread.sleep(100)
            }
        }

        override fun close() { surec.destroy(); veri.deleteRecursively() }
    }
}
