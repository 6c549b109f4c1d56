/*
 * Holds the SQLite schema as an ordered list of steps, each step an ordered list of SQL
 * statements. The first step builds ayar, firma, kullanici and gunluk. Later steps add cari and
 * hareket, then kasa, servis, stok and ikinci_el with their child tables, then portal_olay and
 * portal_okundu, and finally new columns through ALTER TABLE. Each step relies on earlier ones:
 * the fifth and sixth steps alter ikinci_el and stok, which the third creates, and every child
 * table references a parent created before it. Reordering steps or statements therefore breaks the
 * schema.
 */
package dorlelin.veri

/** Surum sirasiyla sema gocleri. Ilk liste temel semadir. */
object Gocler {

    /**
     * Within a step, every CREATE INDEX follows the table it indexes. SQLite accepts ADD COLUMN
     * with NOT NULL only when a non-null DEFAULT is given, so existing rows receive 0 or 'TL'. The
     * tables enforce several rules. firma's CHECK (id = 1) allows a single row, and kadi is UNIQUE
     * with NOCASE, so 'Ali' and 'ali' collide. hareket.tur accepts only 'B' or 'T', and kasa.tur
     * only 'G' or 'C'. A tutar of 0 fails its CHECK. When foreign-key enforcement is on, ON DELETE
     * CASCADE removes child rows along with their parent.
     */
    val liste: List<List<String>> = listOf(
        // S1 --- temeller: ayar (anahtar/deger), firma kimligi, kullanici, gunluk.
        listOf(
            "CREATE TABLE ayar(anahtar TEXT PRIMARY KEY, deger TEXT)",
            """CREATE TABLE firma(
                id INTEGER PRIMARY KEY CHECK (id = 1),
                ad TEXT NOT NULL DEFAULT '', yetkili TEXT NOT NULL DEFAULT '', tel TEXT NOT NULL DEFAULT '',
                il TEXT NOT NULL DEFAULT '', ilce TEXT NOT NULL DEFAULT '', adres TEXT NOT NULL DEFAULT '',
                vergi_dairesi TEXT NOT NULL DEFAULT '', vergi_no TEXT NOT NULL DEFAULT '',
                eposta TEXT NOT NULL DEFAULT '', web TEXT NOT NULL DEFAULT '', alt_yazi TEXT NOT NULL DEFAULT '',
                logo TEXT NOT NULL DEFAULT '')""",
            """CREATE TABLE kullanici(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ad TEXT NOT NULL, kadi TEXT NOT NULL UNIQUE COLLATE NOCASE, rol TEXT NOT NULL,
                sifre TEXT NOT NULL, izinler TEXT NOT NULL DEFAULT '', aktif INTEGER NOT NULL DEFAULT 1,
                eklenme TEXT NOT NULL, son_giris TEXT NOT NULL DEFAULT '')""",
            """CREATE TABLE gunluk(
                id INTEGER PRIMARY KEY AUTOINCREMENT, zaman TEXT NOT NULL,
                kullanici_id INTEGER, kullanici TEXT NOT NULL DEFAULT '',
                islem TEXT NOT NULL, detay TEXT NOT NULL DEFAULT '')""",
            "CREATE INDEX gunluk_zaman ON gunluk(zaman)",
        ),

        // S2 --- veresiye: cari ve hareket.
        listOf(
            """CREATE TABLE cari(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ad TEXT NOT NULL, telefon TEXT NOT NULL DEFAULT '', telefon2 TEXT NOT NULL DEFAULT '',
                adres TEXT NOT NULL DEFAULT '', sirket TEXT NOT NULL DEFAULT '', baba_adi TEXT NOT NULL DEFAULT '',
                tc TEXT NOT NULL DEFAULT '', eposta TEXT NOT NULL DEFAULT '', not_ TEXT NOT NULL DEFAULT '',
                foto BLOB, kayit TEXT NOT NULL,
                son_odeme TEXT NOT NULL DEFAULT '', ilk_borc TEXT NOT NULL DEFAULT '',
                eski_id INTEGER)""",
            """CREATE TABLE hareket(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                cari_id INTEGER NOT NULL REFERENCES cari(id) ON DELETE CASCADE,
                tarih TEXT NOT NULL, tur TEXT NOT NULL CHECK (tur IN ('B','T')),
                tutar INTEGER NOT NULL CHECK (tutar > 0), aciklama TEXT NOT NULL DEFAULT '',
                kullanici TEXT NOT NULL DEFAULT '', zaman TEXT NOT NULL)""",
            "CREATE INDEX hareket_cari ON hareket(cari_id, tarih)",
        ),

        // S3 --- kasa, servis, stok ve ikinci el.
        listOf(
            """CREATE TABLE kasa(
                id INTEGER PRIMARY KEY AUTOINCREMENT, tarih TEXT NOT NULL,
                tur TEXT NOT NULL CHECK (tur IN ('G','C')), tutar INTEGER NOT NULL CHECK (tutar > 0),
                aciklama TEXT NOT NULL DEFAULT '', odeme TEXT NOT NULL DEFAULT 'Nakit',
                kaynak TEXT NOT NULL DEFAULT '', kaynak_id INTEGER,
                kullanici TEXT NOT NULL DEFAULT '', zaman TEXT NOT NULL)""",
            "CREATE INDEX kasa_tarih ON kasa(tarih)",
            """CREATE TABLE servis(
                id INTEGER PRIMARY KEY AUTOINCREMENT, tarih TEXT NOT NULL, teslim_tarih TEXT NOT NULL DEFAULT '',
                musteri TEXT NOT NULL DEFAULT '', telefon TEXT NOT NULL DEFAULT '', cihaz TEXT NOT NULL DEFAULT '',
                imei TEXT NOT NULL DEFAULT '', renk TEXT NOT NULL DEFAULT '', sifre TEXT NOT NULL DEFAULT '',
                ariza TEXT NOT NULL DEFAULT '', aksesuar TEXT NOT NULL DEFAULT '', not_ TEXT NOT NULL DEFAULT '',
                durum TEXT NOT NULL DEFAULT 'ALINDI', ucret INTEGER NOT NULL DEFAULT 0, alinan INTEGER NOT NULL DEFAULT 0,
                kullanici TEXT NOT NULL DEFAULT '', zaman TEXT NOT NULL DEFAULT '')""",
            "CREATE INDEX servis_durum ON servis(durum)",
            """CREATE TABLE servis_olay(
                id INTEGER PRIMARY KEY AUTOINCREMENT, servis_id INTEGER NOT NULL REFERENCES servis(id) ON DELETE CASCADE,
                zaman TEXT NOT NULL, durum TEXT NOT NULL DEFAULT '', aciklama TEXT NOT NULL DEFAULT '', kullanici TEXT NOT NULL DEFAULT '')""",
            "CREATE INDEX servis_olay_s ON servis_olay(servis_id)",
            """CREATE TABLE stok(
                id INTEGER PRIMARY KEY AUTOINCREMENT, ad TEXT NOT NULL, kategori TEXT NOT NULL DEFAULT '',
                kod TEXT NOT NULL DEFAULT '', marka_model TEXT NOT NULL DEFAULT '', imei TEXT NOT NULL DEFAULT '',
                adet INTEGER NOT NULL DEFAULT 0, alis INTEGER NOT NULL DEFAULT 0, satis INTEGER NOT NULL DEFAULT 0,
                kritik INTEGER NOT NULL DEFAULT 0, not_ TEXT NOT NULL DEFAULT '', tarih TEXT NOT NULL)""",
            "CREATE INDEX stok_kod ON stok(kod)",
            """CREATE TABLE stok_hareket(
                id INTEGER PRIMARY KEY AUTOINCREMENT, stok_id INTEGER NOT NULL REFERENCES stok(id) ON DELETE CASCADE,
                zaman TEXT NOT NULL, degisim INTEGER NOT NULL, sebep TEXT NOT NULL DEFAULT '', birim INTEGER NOT NULL DEFAULT 0,
                kullanici TEXT NOT NULL DEFAULT '')""",
            """CREATE TABLE servis_parca(
                id INTEGER PRIMARY KEY AUTOINCREMENT, servis_id INTEGER NOT NULL REFERENCES servis(id) ON DELETE CASCADE,
                stok_id INTEGER, ad TEXT NOT NULL, adet INTEGER NOT NULL DEFAULT 1, birim INTEGER NOT NULL DEFAULT 0,
                ucrete_eklendi INTEGER NOT NULL DEFAULT 1)""",
            """CREATE TABLE ikinci_el(
                id INTEGER PRIMARY KEY AUTOINCREMENT, kod TEXT NOT NULL DEFAULT '', durum TEXT NOT NULL DEFAULT 'STOK',
                satici TEXT NOT NULL DEFAULT '', telefon TEXT NOT NULL DEFAULT '', kimlik TEXT NOT NULL DEFAULT '',
                tur TEXT NOT NULL DEFAULT '', marka TEXT NOT NULL DEFAULT '', model TEXT NOT NULL DEFAULT '',
                seri TEXT NOT NULL DEFAULT '', renk TEXT NOT NULL DEFAULT '', hafiza TEXT NOT NULL DEFAULT '',
                pil INTEGER NOT NULL DEFAULT 0, fatura INTEGER NOT NULL DEFAULT 0, garanti INTEGER NOT NULL DEFAULT 0,
                kutu INTEGER NOT NULL DEFAULT 0, garanti_bitis TEXT NOT NULL DEFAULT '',
                alis INTEGER NOT NULL DEFAULT 0, tarih TEXT NOT NULL, satis_fiyat INTEGER NOT NULL DEFAULT 0,
                satis_tarih TEXT NOT NULL DEFAULT '', alici TEXT NOT NULL DEFAULT '', alici_tel TEXT NOT NULL DEFAULT '',
                not_ TEXT NOT NULL DEFAULT '')""",
            "CREATE INDEX ikinci_el_durum ON ikinci_el(durum)",
        ),

        // S4 --- portal olaylari ve karsi taraf basina okundu zamani.
        listOf(
            """CREATE TABLE portal_olay(
                id TEXT PRIMARY KEY, tur INTEGER NOT NULL, yazar TEXT NOT NULL, zaman INTEGER NOT NULL,
                d TEXT NOT NULL DEFAULT '', karsi TEXT NOT NULL DEFAULT '', json TEXT NOT NULL, duz TEXT)""",
            "CREATE INDEX portal_olay_tur ON portal_olay(tur, zaman)",
            "CREATE INDEX portal_olay_karsi ON portal_olay(karsi, zaman)",
            "CREATE INDEX portal_olay_d ON portal_olay(yazar, d)",
            "CREATE TABLE portal_okundu(karsi TEXT PRIMARY KEY, zaman INTEGER NOT NULL)",
        ),

        // S5 --- ikinci_el tablosuna `sifir` sutunu (varsayilan 0).
        listOf(
            "ALTER TABLE ikinci_el ADD COLUMN sifir INTEGER NOT NULL DEFAULT 0",
        ),

        // S6 --- stoka doviz alanlari; doviz varsayilani "TL", dovizli alis/satis varsayilani 0.
        listOf(
            "ALTER TABLE stok ADD COLUMN doviz TEXT NOT NULL DEFAULT 'TL'",
            "ALTER TABLE stok ADD COLUMN alis_doviz INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE stok ADD COLUMN satis_doviz INTEGER NOT NULL DEFAULT 0",
        ),
    )
}
