"""Stand-in for the backup / device server that dorlelin.yedek.YedekSunucu talks to (a module of sunucu.py).

Not the real server: a small working replacement for this machine. It registers shops (POST /kayit gives a
bearer token), stores each shop's portal access derivative (PUT /erisim, or "erisim" in /kayit) and signs in
by it (POST /erisim-giris), takes backups (PUT /yedek, checked against the X-Icerik-Ozeti SHA-256 header and
named by their arrival time, yyyyMMdd-HHmmss.aypy), lists and serves them (GET /yedekler, GET /yedek/{ad}),
and answers GET /merhaba. State lives in files under $DORLELIN_SUNUCU_VERI/yedek/.
The other service modules (account, portal, remote) share its tokens: dukkan_bul(istek) gives the shop of a
request's bearer token, dukkan_anahtari(dukkan) the token of a shop.
"""
import datetime, hashlib, json, os, pathlib, re, secrets, threading

_kilit = threading.Lock()


def _klasor():
    k = pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu")) / "yedek"
    k.mkdir(parents=True, exist_ok=True)
    return k


def _oku():
    f = _klasor() / "dukkanlar.json"
    return json.loads(f.read_text()) if f.is_file() else {}


def _yaz(d):
    f = _klasor() / "dukkanlar.json"
    g = f.with_suffix(".tmp")
    g.write_text(json.dumps(d, ensure_ascii=False, indent=1))
    g.replace(f)


def anahtar_dukkan(anahtar):
    """(dukkan id, record) for a token, or None."""
    for i, d in _oku().items():
        if anahtar and anahtar in d["anahtarlar"]:
            return i, d
    return None


def dukkan_bul(istek):
    """The shop of the request's "Authorization: Bearer <token>", or None."""
    a = (istek.basliklar.get("Authorization") or "").removeprefix("Bearer ").strip()
    return anahtar_dukkan(a)


def dukkan_anahtari(dukkan):
    d = _oku().get(dukkan)
    return d["anahtarlar"][0] if d else None


def _yetkisiz():
    return 401, {}, None


def kayit(istek):
    j = istek.json()
    with _kilit:
        d = _oku()
        i = "d" + secrets.token_hex(4)
        anahtar = secrets.token_hex(24)
        d[i] = {"ad": j.get("ad") or "Dükkan", "cihaz": j.get("cihaz", ""), "anahtarlar": [anahtar],
                "erisim": j.get("erisim"), "kayit": datetime.datetime.now().isoformat(timespec="seconds")}
        _yaz(d)
    return 200, {"anahtar": anahtar, "ad": d[i]["ad"], "dukkan": i}, None


def erisim(istek):
    with _kilit:
        b = dukkan_bul(istek)
        if not b:
            return _yetkisiz()
        e = istek.json().get("erisim", "")
        if not re.fullmatch(r"[0-9a-f]{64}", e):
            return 400, {"hata": "Erişim bilgisi geçersiz."}, None
        d = _oku()
        d[b[0]]["erisim"] = e
        _yaz(d)
    return 200, {"tamam": True}, None


def erisim_giris(istek):
    e = istek.json().get("erisim")
    for i, d in _oku().items():
        if e and d.get("erisim") == e:
            return 200, {"anahtar": d["anahtarlar"][0], "ad": d["ad"]}, None
    return 403, {"hata": "Telefon, kullanıcı adı ya da şifre yanlış."}, None


def merhaba(istek):
    with _kilit:
        b = dukkan_bul(istek)
        if not b:
            return _yetkisiz()
        d = _oku()
        d[b[0]]["son_gorulme"] = datetime.datetime.now().isoformat(timespec="seconds")
        _yaz(d)
    return 200, {"tamam": True}, None


def _yedekler(dukkan):
    k = _klasor() / dukkan
    k.mkdir(exist_ok=True)
    return k


def yedek_al(istek):
    b = dukkan_bul(istek)
    if not b:
        return _yetkisiz()
    if hashlib.sha256(istek.govde).hexdigest() != (istek.basliklar.get("X-Icerik-Ozeti") or "").lower():
        return 400, {"hata": "Yedek sunucuya bozuk ulaştı (özet tutmuyor). Tekrar deneyin."}, None
    with _kilit:
        k, t = _yedekler(b[0]), datetime.datetime.now().replace(microsecond=0)
        while (k / f"{t:%Y%m%d-%H%M%S}.aypy").exists():
            t += datetime.timedelta(seconds=1)
        ad = f"{t:%Y%m%d-%H%M%S}.aypy"
        (k / ad).write_bytes(istek.govde)
    return 200, {"ad": ad, "boyut": len(istek.govde)}, None


def liste(istek):
    b = dukkan_bul(istek)
    if not b:
        return _yetkisiz()
    y = []
    for f in sorted(_yedekler(b[0]).glob("*.aypy"), reverse=True):
        t = datetime.datetime.strptime(f.stem, "%Y%m%d-%H%M%S")
        y.append({"ad": f.name, "boyut": f.stat().st_size, "zaman": t.isoformat()})
    return 200, {"yedekler": y}, None


def indir(istek):
    b = dukkan_bul(istek)
    if not b:
        return _yetkisiz()
    f = _yedekler(b[0]) / istek.eslesme.group(1)
    if not f.is_file():
        return 404, {"hata": "Yedek bulunamadı."}, None
    return 200, f.read_bytes(), "application/octet-stream"


ROTALAR = [
    ("POST", r"/kayit", kayit),
    ("POST", r"/erisim-giris", erisim_giris),
    ("PUT", r"/erisim", erisim),
    ("GET", r"/merhaba", merhaba),
    ("PUT", r"/yedek", yedek_al),
    ("GET", r"/yedekler", liste),
    ("GET", r"/yedek/(\d{8}-\d{6}\.aypy)", indir),
]
