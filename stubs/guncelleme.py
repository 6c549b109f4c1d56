"""Stand-in for the update server that dorlelin.guncelleme.Guncelleme asks (a module of sunucu.py).

Not the real server: it offers the newest installer found in $DORLELIN_SUNUCU_VERI/guncelleme/, a file named
with its version (e.g. DorleLinPortal-2.3.0.exe, notes optional in DorleLinPortal-2.3.0.exe.notlar).
GET /indir/surum.json answers {"surum","dosya","sha256","boyut","notlar"}, the SHA-256 and size computed from
the file at that moment; GET /indir/<name> serves the file. With no file there, surum.json is 404.
"""
import hashlib, os, pathlib, re

SURUM = re.compile(r"(\d{1,3}(?:\.\d{1,4}){1,3})")


def _klasor():
    k = pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu")) / "guncelleme"
    k.mkdir(parents=True, exist_ok=True)
    return k


def _surumler():
    for f in _klasor().iterdir():
        m = SURUM.search(f.name)
        if f.is_file() and m and not f.name.endswith(".notlar"):
            yield tuple(int(p) for p in m.group(1).split(".")), m.group(1), f


def surum(istek):
    en = max(_surumler(), default=None)
    if not en:
        return 404, {"hata": "yayımlanmış sürüm yok"}, None
    _, s, f = en
    veri = f.read_bytes()
    notlar = f.with_name(f.name + ".notlar")
    return 200, {"surum": s, "dosya": "/indir/" + f.name, "sha256": hashlib.sha256(veri).hexdigest(),
                 "boyut": len(veri), "notlar": notlar.read_text().strip() if notlar.is_file() else ""}, None


def dosya(istek):
    f = _klasor() / istek.eslesme.group(1)
    if not f.is_file() or f.name.endswith(".notlar"):
        return 404, {"hata": "bulunamadi"}, None
    return 200, f.read_bytes(), "application/octet-stream"


ROTALAR = [
    ("GET", r"/indir/surum\.json", surum),
    ("GET", r"/indir/([^/]+)", dosya),
]
