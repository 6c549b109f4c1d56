/*
 * Launches the TV window as a separate child process and tracks whether it is running. ac builds
 * the command with komut, sends the child's output to a log file and stores the Process. acik is
 * Compose state: ac sets it, and durumuYokla clears it once the process has exited.
 */
package dorlelin.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.lang.management.ManagementFactory

// TV penceresini ayrı bir süreçte açar: paketlenmiş uygulamada çalışan
// programı "--tv" bayrağıyla yeniden çalıştırır. Geliştirme ortamında ise aynı
// classpath ile "--tv" bayrağıyla yeni bir JVM başlatır.
object TvBaslatici {
    /**
     * Only one child handle is kept; ac refuses to start another while this one is alive.
     */
    private var surec: Process? = null
    /**
     * Compose state, so any UI reading it recomposes when it changes.
     */
    var acik by mutableStateOf(false)
        private set

    // Yeni bir TV penceresi başlatır. null = açıldı, aksi halde hata mesajı döner.
    fun ac(): String? {
        if (surec?.isAlive == true) return "TV zaten açık"
        return try {
            // Standard output and error are merged into one log file, which is overwritten on each
            // launch.
            val log = File(TvDepo.klasor, "tv-log.txt")
            surec = ProcessBuilder(komut())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(log))
                .start()
            acik = true
            null
        } catch (e: Exception) {
            "TV açılamadı: ${e.message}"
        }
    }

    // Süreç kendi başına sonlanmış olabilir.
    fun durumuYokla() {
        // Only moves from true to false, so it has to be called repeatedly to notice that the
        // child has exited.
        if (acik && surec?.isAlive != true) acik = false
    }

    private fun komut(): List<String> {
        // An empty string here means the current command is unknown; the java.home fallback then
        // applies.
        val calisan = ProcessHandle.current().info().command().orElse("")
        val ad = File(calisan).name.lowercase()
        // Paketlenmiş çalışmada süreç doğrudan uygulamanın kendi çalıştırılabilir
        // dosyasıdır: onu bayrakla tekrar çalıştırmak yeterli.
        if (calisan.isNotBlank() && !ad.startsWith("java")) {
            return listOf(calisan, "--tv")
        }
        // Geliştirme ortamı: hata ayıklama ve ajan argümanları dışındaki JVM
        // argümanlarıyla yeni bir JVM başlatılır.
        val java = calisan.ifBlank { File(System.getProperty("java.home"), "bin/java").absolutePath }
        // Debugger and agent options are dropped so the child does not inherit the parent's
        // debugging setup.
        val gereksiz = { a: String ->
            a.startsWith("-agentlib") || a.startsWith("-javaagent") ||
                a.startsWith("-Xrunjdwp") || a.startsWith("-Xdebug")
        }
        val jvmArgs = ManagementFactory.getRuntimeMXBean().inputArguments.filterNot(gereksiz)
        // Example result: java path, -Xmx1g, -cp, the classpath, dorlelin.AnaKt, --tv.
        return listOf(java) + jvmArgs + listOf("-cp", System.getProperty("java.class.path"), "dorlelin.AnaKt", "--tv")
    }
}
