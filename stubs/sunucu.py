#!/usr/bin/env python3
"""Stand-in for the program's servers (backup, account, portal, remote, update, exchange rate), for this machine.

One HTTP server on loopback. Each area's module in this folder (stubs/*.py beside this file) holds
ROTALAR = [(method, path regex, handler)], where handler(istek) returns (status, body, content type)
or (status, body, content type, {extra headers});
body is bytes, str or a JSON-able value. State lives in memory, or in --veri DIR where a module keeps files.
Run: python3 stubs/sunucu.py [--port 8700] [--veri /tmp/dorlelin-sunucu]
"""
import argparse, importlib, json, os, pathlib, re, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BURASI = pathlib.Path(__file__).resolve().parent
VERI = pathlib.Path("/tmp/dorlelin-sunucu")


class Istek:
    def __init__(self, h, eslesme):
        u = urllib.parse.urlsplit(h.path)
        self.yol, self.eslesme, self.basliklar = u.path, eslesme, h.headers
        self.ip = h.client_address[0]
        self.sorgu = {k: v[0] for k, v in urllib.parse.parse_qs(u.query).items()}
        n = int(h.headers.get("Content-Length") or 0)
        self.govde = h.rfile.read(n) if n else b""

    def json(self):
        return json.loads(self.govde or b"{}")


def rotalar():
    sys.path.insert(0, str(BURASI))
    for f in sorted(BURASI.glob("*.py")):
        if f.stem != "sunucu":
            yield from getattr(importlib.import_module(f.stem), "ROTALAR", [])


class Isleyici(BaseHTTPRequestHandler):
    ROTALAR = []

    def _isle(self):
        yol = urllib.parse.urlsplit(self.path).path
        for yontem, desen, fn in self.ROTALAR:
            m = re.fullmatch(desen, yol)
            if m and yontem == self.command:
                durum, govde, tur, *ek = fn(Istek(self, m))
                break
        else:
            durum, govde, tur, ek = 404, {"hata": "bulunamadi"}, None, []
        if not isinstance(govde, (bytes, str)):
            govde, tur = json.dumps(govde, ensure_ascii=False), tur or "application/json; charset=utf-8"
        if isinstance(govde, str):
            govde = govde.encode()
        self.send_response(durum)
        self.send_header("Content-Type", tur or "application/octet-stream")
        self.send_header("Content-Length", str(len(govde)))
        for k, v in (ek[0] if ek else {}).items():  # a handler may add headers as a 4th value
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(govde)

    do_GET = do_POST = do_PUT = do_DELETE = _isle


def main():
    global VERI
    a = argparse.ArgumentParser()
    a.add_argument("--port", type=int, default=8700)
    a.add_argument("--veri", default=str(VERI))
    args = a.parse_args()
    VERI = pathlib.Path(args.veri)
    VERI.mkdir(parents=True, exist_ok=True)
    os.environ["DORLELIN_SUNUCU_VERI"] = str(VERI)
    Isleyici.ROTALAR = list(rotalar())
    print(f"sunucu: http://127.0.0.1:{args.port}/ ({len(Isleyici.ROTALAR)} routes)", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Isleyici).serve_forever()


if __name__ == "__main__":
    main()
