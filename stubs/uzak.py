"""Stand-in for the remote-access relay under {yedek_sunucu}/uzak/ (a module of sunucu.py).

Not the real server: a small working replacement for this machine. A giving shop opens its code and
password (POST /uzak/ac), long-polls its requests, input events and messages (GET /uzak/sahip/gelen),
decides (POST /uzak/sahip/karar), uploads screen frames (POST /uzak/sahip/kare) and messages
(POST /uzak/sahip/mesaj), ends a session (POST /uzak/sahip/bitir) or closes (POST /uzak/kapa).
A viewer connects by code and password (POST /uzak/baglan), long-polls status and messages
(GET /uzak/gelen), fetches frames (GET /uzak/kare?son=N), sends input (POST /uzak/olay), messages
(POST /uzak/mesaj) and ends (POST /uzak/kapat). POST /uzak/cevrimici tells which codes are open.
A request that the giving side doesn't answer in 60 s is refused. State lives in memory.
"""
import secrets, threading, time

import yedek

SURE = 60
_kosul = threading.Condition()
_sahipler = {}   # kod -> {sifre, ad, jeton, gorulme, oturum}
_oturumlar = {}  # viewer jeton -> {kod, ad, ip, dogrulandi, durum, bitis, izinler, izleyiciye, sahibe, olaylar, kare, kare_id}


def _bekle(kosul, saniye=20):
    """Waits (holding _kosul) until kosul() is true or saniye pass; gives kosul()."""
    son = time.time() + saniye
    while not kosul() and time.time() < son:
        _kosul.wait(son - time.time())
    return kosul()


def _sahip(istek):
    j = istek.basliklar.get("X-Uzak")
    return next((s for s in _sahipler.values() if s["jeton"] == j), None)


def _oturum(istek):
    return _oturumlar.get(istek.basliklar.get("X-Uzak") or "")


def _suresi_gecti():
    for o in _oturumlar.values():
        if o["durum"] == "bekliyor" and time.time() > o["bitis"]:
            o["durum"] = "red"


def ac(istek):
    j = istek.json()
    kod, sifre = str(j.get("kod", "")), str(j.get("sifre", ""))
    if len(kod) != 9 or not kod.isdigit() or len(sifre) < 4:
        return 400, {"hata": "Geçersiz kod ya da şifre."}, None
    with _kosul:
        eski = _sahipler.get(kod)
        jeton = eski["jeton"] if eski else secrets.token_hex(16)
        _sahipler[kod] = {"sifre": sifre, "ad": j.get("ad", ""), "jeton": jeton, "gorulme": time.time(),
                          "oturum": eski["oturum"] if eski else None}
        _kosul.notify_all()
    return 200, {"jeton": jeton}, None


def kapa(istek):
    with _kosul:
        s = _sahip(istek)
        if s:
            _bitir(s)
            _sahipler.pop(next(k for k, v in _sahipler.items() if v is s))
        _kosul.notify_all()
    return 200, {}, None


def _bitir(s):
    o = _oturumlar.get(s["oturum"] or "")
    if o and o["durum"] in ("bekliyor", "kabul"):
        o["durum"] = "bitti"
    s["oturum"] = None


def sahip_gelen(istek):
    with _kosul:
        s = _sahip(istek)
        if not s:
            return 401, {"hata": "Bağlantı kapalı."}, None
        s["gorulme"] = time.time()

        def ozet():
            o = _oturumlar.get(s["oturum"] or "")
            return s["oturum"], o and o["durum"]

        def var():
            _suresi_gecti()
            o = _oturumlar.get(s["oturum"] or "")
            return ozet() != s.get("gordu") or bool(o and (o["olaylar"] or o["sahibe"]))
        _bekle(var)
        s["gorulme"] = time.time()
        s["gordu"] = ozet()
        o = _oturumlar.get(s["oturum"] or "")
        if o is None:
            return 200, {"durum": "bos"}, None
        if o["durum"] in ("red", "bitti"):
            s["oturum"] = None
            s["gordu"] = ozet()
            return 200, {"durum": o["durum"]}, None
        cevap = {"durum": o["durum"], "olaylar": o["olaylar"], "mesajlar": o["sahibe"],
                 "istek": {"ad": o["ad"], "dogrulandi": o["dogrulandi"], "ip": o["ip"],
                           "kalan": max(0, int(o["bitis"] - time.time()))}}
        o["olaylar"], o["sahibe"] = [], []
        return 200, cevap, None


def sahip_karar(istek):
    j = istek.json()
    with _kosul:
        s = _sahip(istek)
        o = s and _oturumlar.get(s["oturum"] or "")
        if not o or o["durum"] != "bekliyor":
            return 409, {"hata": "Bekleyen istek yok."}, None
        if j.get("kabul"):
            o["durum"], o["izinler"] = "kabul", {"kontrol": bool(j.get("kontrol")), "pano": bool(j.get("pano"))}
        else:
            o["durum"] = "red"
            s["oturum"] = None
        _kosul.notify_all()
    return 200, {}, None


def sahip_kare(istek):
    with _kosul:
        s = _sahip(istek)
        o = s and _oturumlar.get(s["oturum"] or "")
        if not o or o["durum"] != "kabul":
            return 410, {"hata": "Oturum yok."}, None
        o["kare"], o["kare_id"] = istek.govde, o["kare_id"] + 1
        _kosul.notify_all()
    return 200, {}, None


def sahip_mesaj(istek):
    j = istek.json()
    with _kosul:
        s = _sahip(istek)
        o = s and _oturumlar.get(s["oturum"] or "")
        if not o or o["durum"] != "kabul":
            return 410, {"hata": "Oturum yok."}, None
        o["izleyiciye"].append({"tur": j.get("tur", "sohbet"), "metin": str(j.get("metin", ""))[:2000]})
        _kosul.notify_all()
    return 200, {}, None


def sahip_bitir(istek):
    with _kosul:
        s = _sahip(istek)
        if s:
            _bitir(s)
        _kosul.notify_all()
    return 200, {}, None


def baglan(istek):
    j = istek.json()
    kod, sifre = str(j.get("kod", "")), str(j.get("sifre", ""))
    a = istek.basliklar.get("Authorization", "")
    hesap = yedek.anahtar_dukkan(a[7:]) if a.startswith("Bearer ") else None
    with _kosul:
        _suresi_gecti()
        s = _sahipler.get(kod)
        if not s or time.time() - s["gorulme"] > 60:
            return 404, {"hata": "Bu kodla açık bir bilgisayar yok."}, None
        if s["sifre"] != sifre:
            return 403, {"hata": "Kod ya da şifre yanlış."}, None
        eski = _oturumlar.get(s["oturum"] or "")
        if eski and eski["durum"] in ("bekliyor", "kabul"):
            return 409, {"hata": "Bu bilgisayara şu an başka biri bağlı."}, None
        jeton = secrets.token_hex(16)
        _oturumlar[jeton] = {"kod": kod, "ad": (hesap[1]["ad"] if hesap else "") or j.get("ad", ""), "ip": istek.ip,
                             "dogrulandi": hesap is not None, "durum": "bekliyor", "bitis": time.time() + SURE,
                             "izinler": {}, "izleyiciye": [], "sahibe": [], "olaylar": [], "kare": None, "kare_id": 0}
        s["oturum"] = jeton
        _kosul.notify_all()
    return 200, {"jeton": jeton, "ad": s["ad"], "sure": SURE}, None


def gelen(istek):
    with _kosul:
        o = _oturum(istek)
        if not o:
            return 401, {"hata": "Oturum yok."}, None
        durum = o["durum"]
        _bekle(lambda: (_suresi_gecti() or o["durum"] != durum or o["izleyiciye"]))
        cevap = {"durum": o["durum"], "kalan": max(0, int(o["bitis"] - time.time())), "izinler": o["izinler"],
                 "mesajlar": o["izleyiciye"]}
        o["izleyiciye"] = []
        return 200, cevap, None


def kare(istek):
    son = int(istek.sorgu.get("son", "0") or 0)
    with _kosul:
        o = _oturum(istek)
        if not o:
            return 401, {"hata": "Oturum yok."}, None
        if not _bekle(lambda: o["kare_id"] > son or o["durum"] != "kabul"):
            return 204, b"", None
        if o["durum"] != "kabul":
            return 410, {"hata": "Oturum bitti."}, None
        return 200, o["kare"], "image/jpeg", {"X-Kare": str(o["kare_id"])}


def olay(istek):
    olaylar = istek.json().get("olaylar", [])
    with _kosul:
        o = _oturum(istek)
        if not o:
            return 401, {"hata": "Oturum yok."}, None
        if o["durum"] == "kabul" and o["izinler"].get("kontrol"):
            o["olaylar"].extend(olaylar)
            _kosul.notify_all()
    return 200, {}, None


def mesaj(istek):
    j = istek.json()
    with _kosul:
        o = _oturum(istek)
        if not o:
            return 401, {"hata": "Oturum yok."}, None
        if o["durum"] == "kabul" and (j.get("tur") != "pano" or o["izinler"].get("pano")):
            o["sahibe"].append({"tur": j.get("tur", "sohbet"), "metin": str(j.get("metin", ""))[:2000]})
            _kosul.notify_all()
    return 200, {}, None


def kapat(istek):
    with _kosul:
        o = _oturum(istek)
        if o and o["durum"] in ("bekliyor", "kabul"):
            o["durum"] = "bitti"
        _kosul.notify_all()
    return 200, {}, None


def cevrimici(istek):
    kodlar = istek.json().get("kodlar", [])
    with _kosul:
        return 200, {k: k in _sahipler and time.time() - _sahipler[k]["gorulme"] < 60 for k in kodlar}, None


ROTALAR = [
    ("POST", r"/uzak/ac", ac), ("POST", r"/uzak/kapa", kapa),
    ("GET", r"/uzak/sahip/gelen", sahip_gelen), ("POST", r"/uzak/sahip/karar", sahip_karar),
    ("POST", r"/uzak/sahip/kare", sahip_kare), ("POST", r"/uzak/sahip/mesaj", sahip_mesaj),
    ("POST", r"/uzak/sahip/bitir", sahip_bitir),
    ("POST", r"/uzak/baglan", baglan), ("GET", r"/uzak/gelen", gelen), ("GET", r"/uzak/kare", kare),
    ("POST", r"/uzak/olay", olay), ("POST", r"/uzak/mesaj", mesaj), ("POST", r"/uzak/kapat", kapat),
    ("POST", r"/uzak/cevrimici", cevrimici),
]
