/*
 * Wraps a single JDBC connection to a SQLite file encrypted with ChaCha20, opened with the key as
 * connection properties. ac checks the key with a first read, turns on foreign keys and WAL, then
 * runs the pending migration steps in order. Each step's statements and its version row are
 * written to the surum table. All query helpers funnel through calistir or sorgu, which bind
 * positional arguments by their Kotlin type and share the instance lock. islem tracks nesting
 * depth so only the outermost call commits or rolls back, and anlikKopya refuses to copy while
 * that depth is nonzero.
 */
package dorlelin.veri

import dorlelin.simdiIso
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.sqlite.SQLiteConfig
import org.sqlite.mc.SQLiteMCChacha20Config

/**
 * Şifreli SQLite veritabanı (SQLite3MultipleCiphers, ChaCha20).
 *
 * - Sürüm bilgisi `surum` tablosunda tutulur.
 */
class Vt private constructor(
    private val connection: Connection,
    val dosya: File,
) {
    /**
     * Current islem nesting depth. Zero means no transaction is open; islem and anlikKopya both
     * rely on this.
     */
    private var islemDerinligi = 0

    /** Kurulmuş şema sürümü; kayıt yoksa 0. */
    val surum: Int
        get() = tekLong("SELECT coalesce(max(no), 0) FROM surum")?.toInt() ?: 0

    // ---- Göçler ----------------------------------------------------------

    private fun gocle() {
        // The table is created before surum is read, so a fresh file reports version 0 instead of
        // failing.
        connection.createStatement().use {
            it.execute("CREATE TABLE IF NOT EXISTS surum(no INTEGER PRIMARY KEY, zaman TEXT NOT NULL)")
        }
        val mevcut = surum
        // The step at index i is version i+1. For example, with version 2 already installed,
        // indexes 0 and 1 are skipped and index 2 runs as version 3.
        Gocler.liste.forEachIndexed { dizin, komutlar ->
            val no = dizin + 1
            if (no <= mevcut) return@forEachIndexed
            // A step's statements and its version row commit together. If a step throws, both roll
            // back, and the same step runs again on the next open.
            islem {
                connection.createStatement().use { st -> komutlar.forEach { st.execute(it) } }
                calistir("INSERT INTO surum(no, zaman) VALUES (?, ?)", no, simdiIso())
            }
        }
    }

    // ---- Sorgu yardımcıları ---------------------------------------------

    private fun bagla(p: PreparedStatement, args: Array<out Any?>) {
        // JDBC parameters are 1-based, hence i + 1.
        args.forEachIndexed { i, a ->
            val n = i + 1
            when (a) {
                // Booleans are stored as integers 1/0. Any type not matched here is bound as its
                // toString text.
                null -> p.setNull(n, java.sql.Types.NULL)
                is Int -> p.setInt(n, a)
                is Long -> p.setLong(n, a)
                is Boolean -> p.setInt(n, if (a) 1 else 0)
                is Double -> p.setDouble(n, a)
                is ByteArray -> p.setBytes(n, a)
                else -> p.setString(n, a.toString())
            }
        }
    }

    /**
     * Returns the affected row count from executeUpdate.
     */
    @Synchronized
    fun calistir(sql: String, vararg args: Any?): Int =
        connection.prepareStatement(sql).use { bagla(it, args); it.executeUpdate() }

    /** Yazar ve üretilen satır kimliğini döner. */
    @Synchronized
    fun ekle(sql: String, vararg args: Any?): Long {
        connection.prepareStatement(sql).use { bagla(it, args); it.executeUpdate() }
        // The id is read on the same connection while the lock is still held, so no other thread's
        // insert can run between the write and this read.
        return tekLong("SELECT last_insert_rowid()") ?: 0L
    }

    @Synchronized
    fun <T> sorgu(sql: String, vararg args: Any?, satir: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { st ->
            bagla(st, args)
            // Rows are collected eagerly before the result set closes, so satir must not keep the
            // ResultSet.
            st.executeQuery().use { rs ->
                buildList { while (rs.next()) add(satir(rs)) }
            }
        }

    /**
     * Takes the first column of the first row. wasNull is needed because getLong returns 0 for SQL
     * NULL. Both a NULL value and an empty result give null.
     */
    fun tekLong(sql: String, vararg args: Any?): Long? =
        sorgu(sql, *args) { val v = it.getLong(1); if (it.wasNull()) null else v }.firstOrNull()

    /**
     * Both an empty result and a NULL first column give null.
     */
    fun tekMetin(sql: String, vararg args: Any?): String? =
        sorgu(sql, *args) { it.getString(1) }.firstOrNull()

    // ---- İşlem -----------------------------------------------------------

    /**
     * Tek işlem içinde çalıştırır; iç içe çağrılırsa aynı işlemin parçası olur.
     */
    @Synchronized
    fun <T> islem(blok: () -> T): T {
        // A nested call only increments the depth and runs the block. An exception propagates to
        // the outermost call, which rolls back all the work.
        if (islemDerinligi > 0) {
            islemDerinligi++
            try { return blok() } finally { islemDerinligi-- }
        }
        // The caller's autocommit mode is saved and restored in finally, whether the block commits
        // or fails.
        val eski = connection.autoCommit
        connection.autoCommit = false
        islemDerinligi = 1
        return try {
            val sonuc = blok()
            connection.commit()
            sonuc
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            islemDerinligi = 0
            connection.autoCommit = eski
        }
    }

    // ---- Ayar ------------------------------------------------------------

    fun ayar(anahtar: String): String? =
        tekMetin("SELECT deger FROM ayar WHERE anahtar = ?", anahtar)

    /**
     * A null value deletes the key, so ayar then returns null. Otherwise this is an upsert on
     * anahtar.
     */
    fun ayarYaz(anahtar: String, deger: String?) {
        if (deger == null) calistir("DELETE FROM ayar WHERE anahtar = ?", anahtar)
        else calistir(
            "INSERT INTO ayar(anahtar, deger) VALUES (?, ?) " +
                "ON CONFLICT(anahtar) DO UPDATE SET deger = excluded.deger",
            anahtar, deger,
        )
    }

    // ---- Yaşam döngüsü ---------------------------------------------------

    /** Açık dosyayı yedekler (WAL birleştirilir, çağıran kilidi tutar). */
    @Synchronized
    fun anlikKopya(hedef: File) {
        // Copying mid-transaction would leave out the uncommitted work, so this is refused.
        if (islemDerinligi != 0) error("İşlem sürerken yedek alınamaz")
        // A TRUNCATE checkpoint moves the WAL contents into the main file and empties the log, so
        // copying the main file alone captures all committed data.
        connection.createStatement().use { st ->
            st.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").use { rs ->
                // (busy, log, ckpt) — busy 0 değilse denetim noktası tamamlanamadı.
                if (rs.next() && rs.getInt(1) != 0) {
                    error("Veritabanı meşgul")
                }
            }
        }
        // Any existing target file is overwritten.
        Files.copy(dosya.toPath(), hedef.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    fun kapat() {
        // Errors from close are ignored.
        try {
            connection.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Loading the driver class registers it with DriverManager before any getConnection call.
         */
        init {
            // JDBC sürücüsünü yükler.
            Class.forName("org.sqlite.JDBC")
        }

        /** Şifreli dosyayı açar ve göçleri uygular. */
        fun ac(dosya: File = Klasor.veritabani, parola: String = VtAnahtari.al()): Vt {
            // The key is applied through connection properties built from the default ChaCha20
            // configuration.
            val ayar = SQLiteMCChacha20Config.getDefault().withKey(parola).build()
            val c = DriverManager.getConnection("jdbc:sqlite:" + dosya.absolutePath, ayar.toProperties())
            val vt = Vt(c, dosya)
            vt.tekLong("SELECT count(*) FROM sqlite_master") // anahtar denemesi
            c.createStatement().use {
                it.execute("PRAGMA foreign_keys = ON")
                it.execute("PRAGMA journal_mode = WAL")
            }
            vt.gocle()
            return vt
        }

        /**
         * Verilen parolayla açmayı dener; olmuyorsa null döner, olursa **şema
         * sürümü** döner, **sürüm tablosu yoksa 0** döner.
         */
        fun dene(dosya: File, parola: String): Int? = try {
            val ayar = SQLiteMCChacha20Config.getDefault().withKey(parola).build()
            DriverManager.getConnection("jdbc:sqlite:" + dosya.absolutePath, ayar.toProperties()).use { c ->
                // Önce bir okumayı zorlarız; anahtar yanlışsa burada patlar.
                c.createStatement().use { st ->
                    st.executeQuery("SELECT count(*) FROM sqlite_master").use { it.next() }
                    // A file that opens correctly may never have been migrated, so the table's
                    // existence is checked first.
                    val surumVar = st.executeQuery(
                        "SELECT count(*) FROM sqlite_master WHERE name = 'surum'",
                    ).use { it.next(); it.getInt(1) } > 0
                    if (!surumVar) 0
                    else st.executeQuery("SELECT coalesce(max(no), 0) FROM surum")
                        .use { it.next(); it.getInt(1) }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a wrong key, gives null. A readable file without migrations
            // gives 0.
            null
        }

        /** Salt okunur (düz) bağlantı. */
        fun duzAc(dosya: File): Connection {
            // No cipher configuration is passed; the connection only sets read-only mode.
            val config = SQLiteConfig().apply { setReadOnly(true) }
            return DriverManager.getConnection("jdbc:sqlite:" + dosya.absolutePath, config.toProperties())
        }
    }
}
