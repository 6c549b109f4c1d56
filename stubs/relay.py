#!/usr/bin/env python3
"""Stand-in for the marketplace's Nostr relay (NIP-01 over WebSocket), for this machine; standard library only.

Stores events (in memory and in <veri>/relay.jsonl), checks each EVENT's id and BIP-340 signature
and answers OK, answers REQ with the stored events matching its filters then EOSE, sends new
events to the matching subscriptions and keeps only the newest version of a parameterized
replaceable event (kind 30000-39999, per author and d). When <veri>/portal.json exists (the
portal stand-in's state) only approved members' pubkeys may publish.
Run: python3 stubs/relay.py [--port 8701] [--veri /tmp/dorlelin-sunucu]
It holds no ROTALAR, so sunucu.py's module loader skips it.
"""
import argparse, base64, hashlib, json, pathlib, socketserver, struct, threading

# ── secp256k1 / BIP-340 verification ─────────────────────────────
P = 0xFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F
N = 0xFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141
G = (0x79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798,
     0x483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8)


def topla(a, b):
    if a is None:
        return b
    if b is None:
        return a
    if a[0] == b[0] and (a[1] + b[1]) % P == 0:
        return None
    if a == b:
        e = 3 * a[0] * a[0] * pow(2 * a[1], -1, P) % P
    else:
        e = (b[1] - a[1]) * pow(b[0] - a[0], -1, P) % P
    x = (e * e - a[0] - b[0]) % P
    return x, (e * (a[0] - x) - a[1]) % P


def carp(k, a):
    r = None
    while k:
        if k & 1:
            r = topla(r, a)
        a = topla(a, a)
        k >>= 1
    return r


def etiketli_ozet(etiket, veri):
    t = hashlib.sha256(etiket.encode()).digest()
    return hashlib.sha256(t + t + veri).digest()


def schnorr_dogru(mesaj, acik, imza):
    x = int.from_bytes(acik, "big")
    if x >= P:
        return False
    c = (pow(x, 3, P) + 7) % P
    y = pow(c, (P + 1) // 4, P)
    if y * y % P != c:
        return False
    nokta = (x, y if y % 2 == 0 else P - y)
    r, s = int.from_bytes(imza[:32], "big"), int.from_bytes(imza[32:], "big")
    if r >= P or s >= N:
        return False
    e = int.from_bytes(etiketli_ozet("BIP0340/challenge", imza[:32] + acik + mesaj), "big") % N
    R = topla(carp(s, G), carp(N - e, nokta))
    return R is not None and R[1] % 2 == 0 and R[0] == r


def olay_hatasi(o):
    try:
        if not (isinstance(o, dict) and len(o["id"]) == 64 and len(o["pubkey"]) == 64 and len(o["sig"]) == 128):
            return "invalid: bad shape"
        ser = json.dumps([0, o["pubkey"], o["created_at"], o["kind"], o["tags"], o["content"]],
                         separators=(",", ":"), ensure_ascii=False)
        if hashlib.sha256(ser.encode()).hexdigest() != o["id"]:
            return "invalid: bad event id"
        if not schnorr_dogru(bytes.fromhex(o["id"]), bytes.fromhex(o["pubkey"]), bytes.fromhex(o["sig"])):
            return "invalid: bad signature"
    except (KeyError, TypeError, ValueError):
        return "invalid: bad event"
    return None


# ── store and filters ────────────────────────────────────────────
class Depo:
    def __init__(self, veri):
        self.veri = pathlib.Path(veri)
        self.veri.mkdir(parents=True, exist_ok=True)
        self.dosya = self.veri / "relay.jsonl"
        self.kilit = threading.Lock()
        self.olaylar = {}
        if self.dosya.is_file():
            for satir in self.dosya.read_text().splitlines():
                if satir.strip():
                    self.koy(json.loads(satir))
        self.baglantilar = set()

    def koy(self, o):
        """Adds the event; returns False when it is a duplicate or older than the stored version."""
        if o["id"] in self.olaylar:
            return False
        if 30000 <= o["kind"] < 40000:
            d = next((t[1] for t in o["tags"] if len(t) > 1 and t[0] == "d"), "")
            for e in list(self.olaylar.values()):
                if e["kind"] == o["kind"] and e["pubkey"] == o["pubkey"] and \
                        next((t[1] for t in e["tags"] if len(t) > 1 and t[0] == "d"), "") == d:
                    if e["created_at"] >= o["created_at"]:
                        return False
                    del self.olaylar[e["id"]]
        self.olaylar[o["id"]] = o
        return True

    def uyeler(self):
        f = self.veri / "portal.json"
        if not f.is_file():
            return None
        v = json.loads(f.read_text())
        return {d["pubkey"] for d in v["dukkanlar"].values() if d["durum"] == "onayli"}


def uyar(f, o):
    if "ids" in f and o["id"] not in f["ids"]:
        return False
    if "authors" in f and o["pubkey"] not in f["authors"]:
        return False
    if "kinds" in f and o["kind"] not in f["kinds"]:
        return False
    if "since" in f and o["created_at"] < f["since"]:
        return False
    if "until" in f and o["created_at"] > f["until"]:
        return False
    for k, degerler in f.items():
        if k.startswith("#") and len(k) == 2:
            if not any(len(t) > 1 and t[0] == k[1] and t[1] in degerler for t in o["tags"]):
                return False
    return True


# ── WebSocket ─────────────────────────────────────────────────────
class Baglanti(socketserver.StreamRequestHandler):
    depo = None

    def gonder(self, veri, kod=1):
        if isinstance(veri, str):
            veri = veri.encode()
        n = len(veri)
        bas = bytes([0x80 | kod]) + (bytes([n]) if n < 126 else
                                       bytes([126]) + struct.pack(">H", n) if n < 65536 else
                                       bytes([127]) + struct.pack(">Q", n))
        with self.yazma:
            self.wfile.write(bas + veri)
            self.wfile.flush()

    def cerceve(self):
        b = self.rfile.read(2)
        if len(b) < 2:
            return None, None, None
        fin, kod, n = b[0] & 0x80, b[0] & 0x0F, b[1] & 0x7F
        if n == 126:
            n = struct.unpack(">H", self.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.rfile.read(8))[0]
        maske = self.rfile.read(4) if b[1] & 0x80 else b"\0\0\0\0"
        veri = bytearray(self.rfile.read(n))
        for i in range(len(veri)):
            veri[i] ^= maske[i % 4]
        return fin, kod, bytes(veri)

    def handle(self):
        basliklar = {}
        self.rfile.readline()
        while True:
            satir = self.rfile.readline().decode("latin-1").strip()
            if not satir:
                break
            k, _, v = satir.partition(":")
            basliklar[k.strip().lower()] = v.strip()
        anahtar = basliklar.get("sec-websocket-key")
        if not anahtar:
            self.wfile.write(b"HTTP/1.1 426 Upgrade Required\r\nContent-Length: 0\r\n\r\n")
            return
        kabul = base64.b64encode(hashlib.sha1((anahtar + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.wfile.write(b"HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                         b"Sec-WebSocket-Accept: " + kabul + b"\r\n\r\n")
        self.wfile.flush()
        self.yazma = threading.Lock()
        self.abonelikler = {}
        with self.depo.kilit:
            self.depo.baglantilar.add(self)
        parca = b""
        try:
            while True:
                fin, kod, veri = self.cerceve()
                if kod is None or kod == 8:
                    try:
                        self.gonder(b"", 8)
                    except OSError:
                        pass
                    return
                if kod == 9:
                    self.gonder(veri, 10)
                elif kod in (0, 1):
                    parca += veri
                    if fin:
                        m, parca = parca.decode(), b""
                        try:
                            self.mesaj(json.loads(m))
                        except (ValueError, KeyError, TypeError, IndexError):
                            self.gonder(json.dumps(["NOTICE", "invalid: bad message"]))
        except OSError:
            pass
        finally:
            with self.depo.kilit:
                self.depo.baglantilar.discard(self)

    def mesaj(self, m):
        if m[0] == "EVENT":
            o = m[1]
            sorun = olay_hatasi(o)
            uyeler = self.depo.uyeler()
            if sorun is None and uyeler is not None and o["pubkey"] not in uyeler:
                sorun = "restricted: not an approved member"
            if sorun:
                self.gonder(json.dumps(["OK", o.get("id", ""), False, sorun]))
                return
            with self.depo.kilit:
                yeni = self.depo.koy(o)
                if yeni:
                    with open(self.depo.dosya, "a") as f:
                        f.write(json.dumps(o, ensure_ascii=False) + "\n")
                alicilar = list(self.depo.baglantilar) if yeni else []
            self.gonder(json.dumps(["OK", o["id"], True, "" if yeni else "duplicate: already have this event"]))
            for b in alicilar:
                for ad, filtreler in list(b.abonelikler.items()):
                    if any(uyar(f, o) for f in filtreler):
                        try:
                            b.gonder(json.dumps(["EVENT", ad, o], ensure_ascii=False))
                        except OSError:
                            pass
        elif m[0] == "REQ":
            ad, filtreler = m[1], m[2:]
            self.abonelikler[ad] = filtreler
            with self.depo.kilit:
                hepsi = sorted(self.depo.olaylar.values(), key=lambda o: -o["created_at"])
            gidecek = {}
            for f in filtreler:
                uyan = [o for o in hepsi if uyar(f, o)][:f.get("limit", 10 ** 9)]
                for o in uyan:
                    gidecek[o["id"]] = o
            for o in sorted(gidecek.values(), key=lambda o: -o["created_at"]):
                self.gonder(json.dumps(["EVENT", ad, o], ensure_ascii=False))
            self.gonder(json.dumps(["EOSE", ad]))
        elif m[0] == "CLOSE":
            self.abonelikler.pop(m[1], None)


class Sunucu(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    a = argparse.ArgumentParser()
    a.add_argument("--port", type=int, default=8701)
    a.add_argument("--veri", default="/tmp/dorlelin-sunucu")
    args = a.parse_args()
    Baglanti.depo = Depo(args.veri)
    print(f"relay: ws://127.0.0.1:{args.port}/ ({len(Baglanti.depo.olaylar)} events)", flush=True)
    Sunucu(("127.0.0.1", args.port), Baglanti).serve_forever()


if __name__ == "__main__":
    main()
