"""Stand-in for the portal HTTP API (membership, members, photos, complaints, admin), a module of sunucu.py.

The Bearer token that registration hands out (yedek.py's /kayit, when that module is there) names
the shop: one token registered at the backup server is the key here too. State is kept in
<veri>/portal.json, photos in <veri>/foto/. An application waits until the operator decides:
  python3 stubs/portal.py [--veri DIR] liste            list the shops
  python3 stubs/portal.py [--veri DIR] onayla NO         approve shop NO
  python3 stubs/portal.py [--veri DIR] yonetici NO       make shop NO a portal admin
(or an admin decides in the program's admin window). The relay stand-in (relay.py) reads the
approved pubkeys from the same file.
"""
import argparse, datetime, hashlib, json, os, pathlib, re, sys, threading

KILIT = threading.Lock()
try:
    import yedek  # the registration's tokens
except ImportError:
    yedek = None


def klasor():
    return pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu"))


def oku():
    f = klasor() / "portal.json"
    if f.is_file():
        return json.loads(f.read_text())
    return {"dukkanlar": {}, "sikayetler": [], "gizli": {}, "sayac": 0}


def yaz(v):
    f = klasor() / "portal.json"
    f.parent.mkdir(parents=True, exist_ok=True)
    t = f.with_suffix(".tmp")
    t.write_text(json.dumps(v, ensure_ascii=False, indent=1))
    t.replace(f)


def simdi():
    return datetime.datetime.now().replace(microsecond=0).isoformat()


def hata(durum, metin):
    return durum, {"hata": metin}, None


def islem(gerek=None):
    """Wraps a handler: loads the state under the lock, finds the caller's shop, saves afterwards."""
    def sar(fn):
        def isle(istek):
            m = re.fullmatch(r"Bearer (\S+)", istek.basliklar.get("Authorization") or "")
            if not m:
                return hata(401, "Anahtar gerekli")
            kimlik = m.group(1) if yedek is None else (yedek.dukkan_bul(istek) or [None])[0]
            if kimlik is None:
                return hata(401, "Anahtar tanınmadı; yeniden kaydolun")
            with KILIT:
                v = oku()
                d = v["dukkanlar"].get(kimlik)
                if d is not None:
                    d["son_gorulme"] = simdi()
                    ua = istek.basliklar.get("User-Agent") or ""
                    d["surum"] = ua.split("/")[-1] if "/" in ua else d.get("surum", "")
                if gerek == "uye" and (d is None or d["durum"] != "onayli"):
                    return hata(403, "Pazar yeri üyeliğiniz onaylı değil")
                if gerek == "yonetici" and (d is None or not d.get("yonetici")):
                    return hata(403, "Yönetici yetkiniz yok")
                sonuc = fn(istek, v, kimlik, d)
                yaz(v)
                return sonuc
        return isle
    return sar


def uye_kaydi(d):
    return {k: d.get(k, "") for k in ("pubkey", "ad", "yetkili", "tel", "il", "ilce")}


@islem()
def uyelik(istek, v, anahtar, d):
    if d is None:
        return 200, {"durum": "yok"}, None
    return 200, {"durum": d["durum"], "pubkey": d["pubkey"], "yonetici": bool(d.get("yonetici")), "sebep": d.get("sebep", "")}, None


@islem()
def basvur(istek, v, anahtar, d):
    j = istek.json()
    if not re.fullmatch(r"[0-9a-f]{64}", str(j.get("pubkey", ""))):
        return hata(400, "Geçersiz açık anahtar")
    if not str(j.get("ad", "")).strip() or not str(j.get("tel", "")).strip():
        return hata(400, "Dükkân adı ve telefon gerekli")
    if d is not None and d["durum"] == "kaldirildi":
        return hata(403, "Üyeliğiniz kaldırıldı")
    if d is None:
        v["sayac"] += 1
        d = v["dukkanlar"][anahtar] = {"no": str(v["sayac"]), "basvuru": simdi(), "son_gorulme": simdi(),
                                       "surum": "", "sebep": "", "yonetici": False, "durum": "bekliyor"}
    d["pubkey"] = j["pubkey"]
    for k in ("ad", "yetkili", "tel", "il", "ilce"):
        d[k] = str(j.get(k, ""))[:60]
    if d["durum"] in ("yok", "red"):
        d["durum"], d["sebep"] = "bekliyor", ""
    return 200, {"durum": d["durum"]}, None


@islem("uye")
def uyeler(istek, v, anahtar, d):
    return 200, {"uyeler": [uye_kaydi(x) for x in v["dukkanlar"].values() if x["durum"] == "onayli"],
                 "gizli": sorted(v["gizli"])}, None


@islem("uye")
def foto_yukle(istek, v, anahtar, d):
    b = istek.govde
    if not b.startswith(b"\xff\xd8") or len(b) > 389120:
        return hata(400, "Fotoğraf JPEG olmalı ve 380 KB'ı geçmemeli")
    ad = hashlib.sha256(b).hexdigest()[:32] + ".jpg"
    (klasor() / "foto").mkdir(parents=True, exist_ok=True)
    (klasor() / "foto" / ad).write_bytes(b)
    host = istek.basliklar.get("Host") or "127.0.0.1"
    return 200, {"url": f"http://{host}/foto/{ad}"}, None


def foto_ver(istek):
    f = klasor() / "foto" / istek.eslesme.group(1)
    if not f.is_file():
        return 404, {"hata": "yok"}, None
    return 200, f.read_bytes(), "image/jpeg"


@islem("uye")
def sikayet(istek, v, anahtar, d):
    j = istek.json()
    hedef = next((x for x in v["dukkanlar"].values() if x["pubkey"] == j.get("hedef_pubkey")), {})
    v["sayac"] += 1
    v["sikayetler"].append({
        "id": str(v["sayac"]), "zaman": simdi(), "sikayetci": d["no"], "sikayetci_ad": d["ad"],
        "hedef": hedef.get("no", ""), "hedef_ad": hedef.get("ad", ""), "hedef_pubkey": str(j.get("hedef_pubkey", "")),
        "tur": str(j.get("tur", "")), "ref": str(j.get("ref", ""))[:200], "ozet": str(j.get("ozet", ""))[:300],
        "sebep": str(j.get("sebep", ""))[:300], "durum": "acik"})
    return 200, {"tamam": True}, None


@islem("yonetici")
def basvurular(istek, v, anahtar, d):
    sayi = {}
    for s in v["sikayetler"]:
        sayi[s["hedef"]] = sayi.get(s["hedef"], 0) + 1
    return 200, {"basvurular": [dict({k: x.get(k, "") for k in ("no", "durum", "ad", "yetkili", "tel", "il", "ilce",
                                      "basvuru", "pubkey", "sebep", "son_gorulme", "surum")}, sikayet=sayi.get(x["no"], 0))
                                for x in v["dukkanlar"].values()]}, None


@islem("yonetici")
def sikayetler(istek, v, anahtar, d):
    return 200, {"sikayetler": v["sikayetler"], "gizli": list(v["gizli"].values())}, None


@islem("yonetici")
def sikayet_islem(istek, v, anahtar, d):
    j = istek.json()
    for s in v["sikayetler"]:
        if s["id"] == str(j.get("id")):
            s["durum"] = "kapali" if j.get("islem") == "kapat" else "acik"
            return 200, {"tamam": True}, None
    return hata(404, "Şikâyet bulunamadı")


@islem("yonetici")
def gizle(istek, v, anahtar, d):
    j = istek.json()
    ref = str(j.get("ref", ""))
    if not ref:
        return hata(400, "ref gerekli")
    if j.get("gizle") is True:
        v["gizli"][ref] = {"ref": ref, "zaman": simdi(), "sebep": str(j.get("sebep", "")), "baslik": str(j.get("baslik", ""))[:120]}
    else:
        v["gizli"].pop(ref, None)
    return 200, {"tamam": True}, None


def istatistik_hesapla(v):
    dk = list(v["dukkanlar"].values())
    simdi_ = datetime.datetime.now()

    def son(gun):
        return sum(1 for x in dk if x.get("son_gorulme") and
                   simdi_ - datetime.datetime.fromisoformat(x["son_gorulme"]) <= datetime.timedelta(days=gun))
    surumler = {}
    for x in dk:
        if x.get("surum"):
            surumler[x["surum"]] = surumler.get(x["surum"], 0) + 1
    return {"toplam": len(dk), "gun1": son(1), "gun7": son(7), "gun30": son(30),
            "uye": sum(1 for x in dk if x["durum"] == "onayli"),
            "bekleyen": sum(1 for x in dk if x["durum"] == "bekliyor"), "surumler": surumler}


@islem("yonetici")
def istatistik(istek, v, anahtar, d):
    return 200, istatistik_hesapla(v), None


@islem("yonetici")
def karar(istek, v, anahtar, d):
    j = istek.json()
    hedef = next((x for x in v["dukkanlar"].values() if x["no"] == str(j.get("no"))), None)
    yeni = {"onayla": "onayli", "reddet": "red", "kaldir": "kaldirildi"}.get(j.get("karar"))
    if hedef is None or yeni is None:
        return hata(400, "Geçersiz karar")
    hedef["durum"], hedef["sebep"] = yeni, ("" if yeni == "onayli" else str(j.get("sebep", "")))
    return 200, {"tamam": True}, None


ROTALAR = [
    ("GET", r"/uyelik", uyelik),
    ("POST", r"/uyelik", basvur),
    ("GET", r"/uyeler", uyeler),
    ("POST", r"/foto", foto_yukle),
    ("GET", r"/foto/([0-9a-f]+\.jpg)", foto_ver),
    ("POST", r"/sikayet", sikayet),
    ("GET", r"/yonetim/basvurular", basvurular),
    ("GET", r"/yonetim/sikayetler", sikayetler),
    ("POST", r"/yonetim/sikayet", sikayet_islem),
    ("POST", r"/yonetim/gizle", gizle),
    ("GET", r"/yonetim/istatistik", istatistik),
    ("POST", r"/yonetim/karar", karar),
]


def main():
    a = argparse.ArgumentParser(description="Portal stand-in: the operator's decisions")
    a.add_argument("--veri", default=str(klasor()))
    a.add_argument("komut", choices=["liste", "onayla", "yonetici"])
    a.add_argument("no", nargs="?")
    args = a.parse_args()
    os.environ["DORLELIN_SUNUCU_VERI"] = args.veri
    with KILIT:
        v = oku()
        for x in v["dukkanlar"].values():
            if args.komut == "liste":
                print(x["no"], x["durum"], "yonetici" if x.get("yonetici") else "-", x["ad"], x["pubkey"][:12])
            elif x["no"] == args.no:
                if args.komut == "onayla":
                    x["durum"], x["sebep"] = "onayli", ""
                else:
                    x["yonetici"] = True
                print(x["no"], x["durum"], "yonetici" if x.get("yonetici") else "-", x["ad"])
        yaz(v)


if __name__ == "__main__":
    main()
