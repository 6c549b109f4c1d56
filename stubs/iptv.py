"""Stand-in for an IPTV provider, read by TV mode (tv/XtreamIstemci.kt, tv/IptvVeri.kt).

It keeps a small catalogue (channels, films, a series, their categories) and serves it as:
GET /player_api.php?username=U&password=P[&action=..]  the Xtream API: login (no action), get_live_categories,
        get_live_streams, get_vod_categories, get_vod_streams, get_series_categories, get_series,
        get_vod_info&vod_id=N, get_series_info&series_id=N, get_short_epg&stream_id=N&limit=M
        (titles in base64); a wrong user or password gets user_info.auth = 0
GET /xmltv.php?username=U&password=P, GET /epg.xml     XMLTV for the channels, made around the present time
        (5-minute programmes on the first channel, 30-minute ones elsewhere; past ones carry catchup-id)
GET /list.m3u                                          the same catalogue as an M3U list
GET /resim/NAME.png                                    a plain one-colour placeholder image
GET /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT, /timeshift/U/P/MIN/TIME/ID.ts
        the media files it is given: DIR/iptv/canli.ts for live and catch-up, DIR/iptv/film.mp4 for films
        and episodes (DIR is sunucu.py's --veri; README says how to make them with ffmpeg); Range is served.
User and password: demo / demo (IPTV_KULLANICI, IPTV_SIFRE change them).
The program reaches it through the address of a profile the user types: http://127.0.0.1:PORT (Xtream)
or http://127.0.0.1:PORT/list.m3u (M3U).
"""
import base64, os, pathlib, re, struct, time, zlib

KULLANICI = os.environ.get("IPTV_KULLANICI", "demo")
SIFRE = os.environ.get("IPTV_SIFRE", "demo")

KATEGORILER = {
    "canli": [("1", "TR | Ulusal"), ("2", "Belgesel"), ("3", "Çocuk")],
    "film": [("10", "Aksiyon"), ("11", "Dram")],
    "dizi": [("20", "Yerli Dizi")],
}
KANALLAR = [  # id, ad, kategori, epg id, numara, arşiv günü, renk
    (101, "TR: Deneme Haber", "1", "haber.tr", 1, 3, (200, 40, 40)),
    (102, "TR: Deneme Spor", "1", "spor.tr", 2, 0, (40, 160, 60)),
    (103, "Belgesel Kanalı", "2", "belgesel.tr", 3, 0, (40, 90, 200)),
    (104, "Çocuk TV", "3", "cocuk.tr", 4, 0, (230, 170, 30)),
]
FILMLER = [  # id, ad, kategori, puan, yıl, konu
    (201, "Deneme Filmi", "10", "7.4", "2021", "Bir deneme yayınının kısa filmi."),
    (202, "Uzun Yol", "11", "8.1", "2019", "İki arkadaşın uzun yolculuğu."),
]
DIZI = (301, "Deneme Dizisi", "20", "7.9", "2020", "Küçük bir kasabada geçen deneme dizisi.")
BOLUMLER = [(3011, 1, 1, "Başlangıç"), (3012, 1, 2, "Yol"), (3021, 2, 1, "Dönüş"), (3022, 2, 2, "Son")]


def _veri():
    return pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu")) / "iptv"


def _taban(istek):
    return "http://" + (istek.basliklar.get("Host") or "127.0.0.1:8700")


def _giris_dogru(istek):
    return istek.sorgu.get("username") == KULLANICI and istek.sorgu.get("password") == SIFRE


def _png(renk):
    """A 64x64 PNG of one colour."""
    satir = b"\x00" + bytes(renk) * 64
    veri = zlib.compress(satir * 64)
    def parca(tur, icerik):
        return struct.pack(">I", len(icerik)) + tur + icerik + struct.pack(">I", zlib.crc32(tur + icerik))
    return b"\x89PNG\r\n\x1a\n" + parca(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0)) + parca(b"IDAT", veri) + parca(b"IEND", b"")


def _programlar(kanal_no, simdi=None):
    """Programmes from a day back to two days ahead: (start, stop, title, description)."""
    simdi = int(simdi or time.time())
    adim = 300 if kanal_no == 101 else 1800
    bas = simdi - simdi % adim - 86400
    liste = []
    for i in range(3 * 86400 // adim):
        b = bas + i * adim
        liste.append((b, b + adim, f"Program {time.strftime('%H:%M', time.localtime(b))}", f"Kanal {kanal_no} için deneme yayını."))
    return liste


def _xmltv(istek):
    z = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    simdi = time.time()
    s = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    for k in KANALLAR:
        s.append(f'<channel id="{k[3]}"><display-name>{k[1]}</display-name></channel>')
    for k in KANALLAR:
        for b, e, ad, ac in _programlar(k[0], simdi):
            arsiv = ' catchup-id="%d"' % b if k[5] and e < simdi else ""
            s.append(f'<programme channel="{k[3]}" start="{z(b)}" stop="{z(e)}"{arsiv}><title>{ad}</title><desc>{ac}</desc></programme>')
    s.append("</tv>")
    return 200, "\n".join(s), "application/xml; charset=utf-8"


def _api(istek):
    if not _giris_dogru(istek):
        return 200, {"user_info": {"auth": 0}}, None
    eylem = istek.sorgu.get("action")
    taban = _taban(istek)
    if eylem is None:
        return 200, {"user_info": {"auth": 1, "status": "Active", "exp_date": str(int(time.time()) + 30 * 86400),
                                   "active_cons": "0", "max_connections": "1", "is_trial": "0"},
                     "server_info": {"timezone": "Europe/Istanbul"}}, None
    if eylem.endswith("_categories"):
        tur = {"get_live_categories": "canli", "get_vod_categories": "film", "get_series_categories": "dizi"}[eylem]
        return 200, [{"category_id": i, "category_name": ad} for i, ad in KATEGORILER[tur]], None
    if eylem == "get_live_streams":
        return 200, [{"num": k[4], "name": k[1], "stream_id": k[0], "stream_icon": f"{taban}/resim/k{k[0]}.png",
                      "epg_channel_id": k[3], "category_id": k[2], "tv_archive": 1 if k[5] else 0,
                      "tv_archive_duration": k[5]} for k in KANALLAR], None
    if eylem == "get_vod_streams":
        return 200, [{"stream_id": f[0], "name": f[1], "category_id": f[2], "rating": f[3], "year": f[4],
                      "stream_icon": f"{taban}/resim/f{f[0]}.png", "container_extension": "mp4",
                      "added": str(1700000000 + f[0])} for f in FILMLER], None
    if eylem == "get_series":
        d = DIZI
        return 200, [{"series_id": d[0], "name": d[1], "category_id": d[2], "rating": d[3], "releaseDate": d[4] + "-01-01",
                      "cover": f"{taban}/resim/d{d[0]}.png", "plot": d[5]}], None
    if eylem == "get_vod_info":
        f = next((f for f in FILMLER if str(f[0]) == istek.sorgu.get("vod_id")), None)
        if f is None:
            return 200, [], None
        return 200, {"info": {"plot": f[5], "genre": dict(KATEGORILER["film"])[f[2]], "director": "Deneme Yönetmen",
                              "cast": "Oyuncu Bir, Oyuncu İki", "duration_secs": 60, "rating": f[3], "releasedate": f[4] + "-05-01",
                              "country": "Türkiye", "movie_image": f"{taban}/resim/f{f[0]}.png"},
                     "movie_data": {"stream_id": f[0], "name": f[1], "container_extension": "mp4"}}, None
    if eylem == "get_series_info":
        if istek.sorgu.get("series_id") != str(DIZI[0]):
            return 200, [], None
        sezonlar = {}
        for i, s, n, ad in BOLUMLER:
            sezonlar.setdefault(str(s), []).append({"id": str(i), "season": s, "episode_num": n, "title": ad,
                                                    "container_extension": "mp4", "info": {"duration": "00:01:00", "plot": ad + " bölümü"}})
        return 200, {"info": {"plot": DIZI[5], "genre": "Dram", "cast": "Oyuncu Bir"}, "episodes": sezonlar}, None
    if eylem == "get_short_epg":
        no, adet = int(istek.sorgu.get("stream_id", "0")), int(istek.sorgu.get("limit", "4"))
        simdi = time.time()
        b64 = lambda t: base64.b64encode(t.encode()).decode()
        l = [p for p in _programlar(no) if p[1] > simdi][:adet]
        return 200, {"epg_listings": [{"title": b64(p[2]), "description": b64(p[3]), "start_timestamp": str(p[0]),
                                       "stop_timestamp": str(p[1]), "has_archive": 0} for p in l]}, None
    return 200, [], None


def _m3u(istek):
    taban, u, p = _taban(istek), KULLANICI, SIFRE
    s = [f'#EXTM3U url-tvg="{taban}/epg.xml"']
    for k in KANALLAR:
        arsiv = f' catchup="default" catchup-days="{k[5]}" catchup-source="{taban}/timeshift/{u}/{p}/60/{{Y}}-{{m}}-{{d}}:{{H}}-{{M}}/{k[0]}.ts"' if k[5] else ""
        grup = dict(KATEGORILER["canli"])[k[2]]
        s.append(f'#EXTINF:-1 tvg-id="{k[3]}" tvg-name="{k[1]}" tvg-logo="{taban}/resim/k{k[0]}.png" group-title="{grup}" tvg-chno="{k[4]}"{arsiv},{k[1]}')
        if k[0] == 102:
            s.append("#EXTVLCOPT:http-referrer=" + taban + "/")
            s.append(f"{taban}/live/{u}/{p}/{k[0]}.ts|User-Agent=DenemeOynatici&Referer={taban}/")
        else:
            s.append(f"{taban}/live/{u}/{p}/{k[0]}.ts")
    for f in FILMLER:
        s.append(f'#EXTINF:-1 tvg-logo="{taban}/resim/f{f[0]}.png" group-title="{dict(KATEGORILER["film"])[f[2]]}",{f[1]} ({f[4]})')
        s.append(f"{taban}/movie/{u}/{p}/{f[0]}.mp4")
    for i, sz, n, ad in BOLUMLER:
        s.append(f'#EXTINF:-1 tvg-logo="{taban}/resim/d{DIZI[0]}.png" group-title="Yerli Dizi",{DIZI[1]} S{sz:02d}E{n:02d}')
        s.append(f"{taban}/series/{u}/{p}/{i}.mkv")
    return 200, "\n".join(s) + "\n", "audio/x-mpegurl"


def _resim(istek):
    ad = istek.eslesme.group(1)
    renk = next((k[6] for k in KANALLAR if f"k{k[0]}" == ad), (90, 60, 140) if ad.startswith("d") else (60, 110, 150))
    return 200, _png(renk), "image/png"


def _medya(istek):
    if istek.eslesme.group(2) != KULLANICI or istek.eslesme.group(3) != SIFRE:
        return 403, b"", "text/plain"
    tur = istek.eslesme.group(1)
    f = _veri() / ("canli.ts" if tur in ("live", "timeshift") else "film.mp4")
    if not f.is_file():
        return 404, {"hata": f"{f} yok (README: ffmpeg ile yapın)"}, None
    veri = f.read_bytes()
    aralik = re.fullmatch(r"bytes=(\d+)-(\d*)", istek.basliklar.get("Range") or "")
    if aralik:
        bas = int(aralik.group(1))
        son = int(aralik.group(2)) if aralik.group(2) else len(veri) - 1
        if bas >= len(veri):
            return 416, b"", "text/plain", {"Content-Range": f"bytes */{len(veri)}"}
        return 206, veri[bas:son + 1], "video/mp4", {"Content-Range": f"bytes {bas}-{son}/{len(veri)}", "Accept-Ranges": "bytes"}
    return 200, veri, "video/mp2t" if f.suffix == ".ts" else "video/mp4", {"Accept-Ranges": "bytes"}


ROTALAR = [
    ("GET", r"/player_api\.php", _api),
    ("GET", r"/(?:xmltv\.php|epg\.xml)", _xmltv),
    ("GET", r"/(?:list\.m3u|get\.php)", _m3u),
    ("GET", r"/resim/(\w+)\.png", _resim),
    ("GET", r"/(live|movie|series)/([^/]+)/([^/]+)/\d+\.\w+", _medya),
    ("GET", r"/(timeshift)/([^/]+)/([^/]+)/\d+/[^/]+/\d+\.ts", _medya),
]
