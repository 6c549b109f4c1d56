"""Stand-in for the central bank's daily rate page (TCMB kurlar/today.xml), read by ekran/Doviz.kt.

GET  /kurlar/today.xml  the day's list in the page's XML shape (one <Currency Kod=".."> with
                        <Unit> and <ForexSelling> for each rate given), 404 while no rate is given
PUT  /kurlar            sets the rates: JSON {"USD": 32.51, "EUR": 35.10} (selling, TL per unit);
                        kept in DIR/doviz.json, so they survive a restart
GET  /kurlar            the rates as JSON
The program reads it when its setting `doviz_sunucu` is http://127.0.0.1:PORT.
"""
import datetime, json, os, pathlib


def _dosya():
    return pathlib.Path(os.environ.get("DORLELIN_SUNUCU_VERI", "/tmp/dorlelin-sunucu")) / "doviz.json"


def _kurlar():
    f = _dosya()
    return json.loads(f.read_text()) if f.exists() else {}


def kurlari_yaz(istek):
    try:
        yeni = {k.upper(): float(v) for k, v in istek.json().items()}
    except (ValueError, TypeError, AttributeError):
        return 400, {"hata": "beklenen: {\"USD\": 32.51, \"EUR\": 35.10}"}, None
    if not yeni or any(v <= 0 for v in yeni.values()):
        return 400, {"hata": "kurlar sifirdan buyuk olmali"}, None
    kurlar = _kurlar() | yeni
    _dosya().write_text(json.dumps(kurlar))
    return 200, kurlar, None


def kurlari_oku(istek):
    return 200, _kurlar(), None


def bugun(istek):
    kurlar = _kurlar()
    if not kurlar:
        return 404, "kur verilmedi (PUT /kurlar)", "text/plain; charset=utf-8"
    g = datetime.date.today()
    satirlar = [f'<?xml version="1.0" encoding="UTF-8"?>',
                f'<Tarih_Date Tarih="{g:%d.%m.%Y}" Date="{g:%m/%d/%Y}">']
    for kod, deger in sorted(kurlar.items()):
        satirlar.append(f'  <Currency Kod="{kod}" CurrencyCode="{kod}">')
        satirlar.append(f'    <Unit>1</Unit>')
        satirlar.append(f'    <ForexSelling>{deger:.4f}</ForexSelling>')
        satirlar.append(f'  </Currency>')
    satirlar.append('</Tarih_Date>')
    return 200, "\n".join(satirlar) + "\n", "application/xml; charset=utf-8"


ROTALAR = [
    ("GET", r"/kurlar/today\.xml", bugun),
    ("PUT", r"/kurlar", kurlari_yaz),
    ("GET", r"/kurlar", kurlari_oku),
]
