"""Stand-in for the account service ("Ay Pro hesabı") that dorlelin.yedek.HesapApi talks to (a module of sunucu.py).

Not the real service: accounts live in $DORLELIN_SUNUCU_VERI/hesap/hesaplar.json, each linked to the backup
server's shop (stubs/yedek.py) of the device that signed it up. E-mail codes are printed, not mailed.
POST /hesap/kod {"eposta"} prints a 6-digit code (valid 15 minutes); POST /hesap/kayit {"kadi","eposta","sifre",
"kod"} with the device's bearer token makes the account; POST /hesap/yedek-giris {"eposta","sifre"} gives the
token of the account's shop for the backup server.
"""
import hashlib, json, os, pathlib, secrets, threading, time
import yedek

_kilit = threading.Lock()
_kodlar = {}


def _dosya():
    k = pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu")) / "hesap"
    k.mkdir(parents=True, exist_ok=True)
    return k / "hesaplar.json"


def _oku():
    f = _dosya()
    return json.loads(f.read_text()) if f.is_file() else {}


def _ozet(sifre, tuz):
    return hashlib.pbkdf2_hmac("sha256", sifre.encode(), bytes.fromhex(tuz), 100_000).hex()


def kod(istek):
    e = (istek.json().get("eposta") or "").strip().lower()
    if "@" not in e or "." not in e:
        return 400, {"hata": "E-posta adresi geçersiz."}, None
    k = f"{secrets.randbelow(10**6):06d}"
    _kodlar[e] = (k, time.time() + 15 * 60)
    print(f"hesap: {e} için e-posta kodu {k}", flush=True)
    return 200, {"tamam": True}, None


def kayit(istek):
    b = yedek.dukkan_bul(istek)
    if not b:
        return 401, {}, None
    j = istek.json()
    e, s = (j.get("eposta") or "").strip().lower(), j.get("sifre") or ""
    k = _kodlar.get(e)
    if not k or k[0] != j.get("kod") or k[1] < time.time():
        return 400, {"hata": "Kod yanlış ya da süresi geçmiş."}, None
    if len(s) < 8:
        return 400, {"hata": "Şifre en az 8 karakter olmalı."}, None
    with _kilit:
        d = _oku()
        if e in d:
            return 409, {"hata": "Bu e-postayla bir hesap var."}, None
        tuz = secrets.token_hex(16)
        d[e] = {"kadi": (j.get("kadi") or e.split("@")[0]).lower(), "tuz": tuz, "sifre": _ozet(s, tuz), "dukkan": b[0]}
        _dosya().write_text(json.dumps(d, ensure_ascii=False, indent=1))
        del _kodlar[e]
    return 200, {"kadi": d[e]["kadi"], "eposta": e}, None


def yedek_giris(istek):
    j = istek.json()
    h = _oku().get((j.get("eposta") or "").strip().lower())
    if not h or _ozet(j.get("sifre") or "", h["tuz"]) != h["sifre"]:
        return 403, {"hata": "E-posta ya da şifre yanlış."}, None
    return 200, {"anahtar": yedek.dukkan_anahtari(h["dukkan"])}, None


ROTALAR = [
    ("POST", r"/hesap/kod", kod),
    ("POST", r"/hesap/kayit", kayit),
    ("POST", r"/hesap/yedek-giris", yedek_giris),
]
