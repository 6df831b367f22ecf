#!/usr/bin/env python3
"""Stand-ins for the servers the app talks to, run by stubs/run inside a private network namespace.

- Video sources (port 80, by Host): the MacCMS-style API that Catalog calls (ac=list, ac=detail
  with pg / t / wd / ids), JSON on zy360.example and guangsu.example, XML on hongniu.example, each
  host with its own ids and share of the small data set below; posters, m3u8 playlists with
  segments and mp4 files with Range support for the player and MediaProxy.
- Update service (update.example): latest.json, a manifest signed with stubs/update-key.pem, and
  the package file that it names.
- DNS-over-HTTPS (doh.example, port 443): JSON answers for the names in NAMES.

`servers.py hosts` prints the hosts file of the namespace; `servers.py serve CERT KEY` serves.
"""
import hashlib, io, json, os, re, ssl, struct, subprocess, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
# name -> (address, in the hosts file). guangsu.example is left to DNS-over-HTTPS, so the "auto"
# mode's fallback runs; down.example's address has no host behind it; private.example is refused.
NAMES = {
    "zy360.example": ("100.200.0.1", True),
    "hongniu.example": ("100.200.0.2", True),
    "guangsu.example": ("100.200.0.3", False),
    "down.example": ("100.200.0.4", True),
    "update.example": ("100.200.0.5", True),
    "doh.example": ("100.200.0.53", True),
    "private.example": ("10.20.30.40", False),
}
SERVED = ["100.200.0.1", "100.200.0.2", "100.200.0.3", "100.200.0.5", "100.200.0.53"]

CATEGORIES = [("1", "电影"), ("2", "电视剧"), ("3", "综艺"), ("4", "动漫")]
# title, category, year, area, episodes, hosts (z = zy360, h = hongniu, g = guangsu), poster
TITLES = [
    ("流浪地球", "1", "2019", "大陆", 1, "zhg", True),
    ("星际穿越", "1", "2014", "美国", 1, "zh", True),
    ("长安十二时辰", "2", "2019", "大陆", 48, "zh", True),
    ("庆余年", "2", "2019", "大陆", 46, "zg", True),
    ("繁花", "2", "2023", "内地", 30, "z", True),
    ("奔跑吧", "3", "2022", "大陆", 12, "zg", True),
    ("乘风破浪", "3", "2020", "大陆", 10, "z", False),
    ("哪吒之魔童降世", "4", "2019", "大陆", 1, "zh", True),
    ("千与千寻", "4", "2001", "日本", 1, "zg", True),
    ("鬼灭之刃", "4", "2019", "日本", 26, "z", True),
    ("三体", "2", "2023", "大陆", 30, "zh", True),
    ("让子弹飞", "1", "2010", "大陆", 1, "zg", True),
]
PER_PAGE = 8
PREFIX = {"zy360.example": "", "hongniu.example": "hn", "guangsu.example": "gs"}
LINES = {"zy360.example": ["360云播", "360直链"], "hongniu.example": ["红牛m3u8"], "guangsu.example": ["光速云"]}
PACKAGE = "packages/libretv-2.1.0.apk"


def png(width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def movies(host):
    out = []
    for index, (title, category, year, area, count, hosts, poster) in enumerate(TITLES):
        if {"zy360.example": "z", "hongniu.example": "h", "guangsu.example": "g"}[host] not in hosts:
            continue
        vid = PREFIX[host] + str(1001 + index)
        rows = []
        for line, name in enumerate(LINES[host]):
            kind = "mp4" if name.endswith("直链") else "m3u8"
            label = (lambda n: "正片") if count == 1 else (lambda n: "第%02d集" % n)
            rows.append("#".join("%s$http://%s/media/%s/%d/%d.%s" % (label(n), host, vid, line, n, kind)
                                 for n in range(1, count + 1)))
        out.append({
            "vod_id": vid, "vod_name": title, "type_id": category, "type_name": dict(CATEGORIES)[category],
            "vod_year": year, "vod_area": area, "vod_lang": "国语",
            "vod_pic": "/posters/%s.png" % vid if poster else "",
            "vod_remarks": ("更新至%d集" % count if count > 1 else "HD") + ("" if host == "zy360.example" else " · " + host.split(".")[0]),
            "vod_director": "导演%d" % (index + 1), "vod_actor": "演员甲,演员乙",
            "vod_content": "<p>%s 的剧情简介。</p>" % title,
            "vod_play_from": "$$$".join(LINES[host]), "vod_play_url": "$$$".join(rows),
        })
    return out


def api(host, query):
    items = movies(host)
    if query.get("ac") == "list":
        return {"code": 1, "msg": "数据列表", "class": [{"type_id": c, "type_name": n, "type_pid": "0"} for c, n in CATEGORIES],
                "list": []}
    if "ids" in query:
        wanted = query["ids"].split(",")
        items = [m for m in items if m["vod_id"] in wanted]
    if query.get("t"):
        items = [m for m in items if m["type_id"] == query["t"]]
    if "wd" in query:
        items = [m for m in items if query["wd"] in m["vod_name"]]
    pages = max(1, (len(items) + PER_PAGE - 1) // PER_PAGE)
    page = max(1, int(query.get("pg", "1") or "1"))
    chosen = items[(page - 1) * PER_PAGE:page * PER_PAGE]
    return {"code": 1, "msg": "数据列表", "page": page, "pagecount": pages, "limit": str(PER_PAGE), "total": len(items),
            "list": chosen}


def xml(result):
    if result.get("class"):
        body = "<class>%s</class>" % "".join('<ty id="%s">%s</ty>' % (c["type_id"], escape(c["type_name"]))
                                              for c in result["class"])
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss>%s</rss>" % body
    videos = []
    for m in result["list"]:
        fields = "".join("<%s>%s</%s>" % (tag, escape(m[key]), tag) for tag, key in [
            ("id", "vod_id"), ("name", "vod_name"), ("type", "type_name"), ("year", "vod_year"), ("area", "vod_area"),
            ("pic", "vod_pic"), ("note", "vod_remarks"), ("director", "vod_director"), ("actor", "vod_actor"),
            ("lang", "vod_lang"), ("des", "vod_content")])
        lines = "".join('<dd flag="%s">%s</dd>' % (escape(f), escape(u)) for f, u in
                        zip(m["vod_play_from"].split("$$$"), m["vod_play_url"].split("$$$")))
        videos.append("<video>%s<dl>%s</dl></video>" % (fields, lines))
    return ('<?xml version="1.0" encoding="utf-8"?><rss><list page="%d" pagecount="%d" pagesize="%d" recordcount="%d">%s</list></rss>'
            % (result["page"], result["pagecount"], PER_PAGE, result["total"], "".join(videos)))


def package():
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as archive:
        for name, text in [("AndroidManifest.xml", "stand-in package; it has no Android signature"), ("classes.dex", "dex\n035\0")]:
            archive.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), text)
    return data.getvalue()


def manifest(apk):
    now = int(time.time())
    payload = json.dumps({
        "schema": 1, "package": "org.velderen.yingku.tv",
        "certificate_sha256": "47a38bf34f7fdbdc40351f9c96b22756375414eb4371b67d42a917b38c7d8311",
        "version_code": 2100000, "version_name": "2.1.0", "apk_path": PACKAGE,
        "sha256": hashlib.sha256(apk).hexdigest(), "bytes": len(apk), "min_sdk": 24,
        "published_at": now - 3600, "expires_at": now + 30 * 86400, "notes": "影库 TV 2.1.0：修复播放线路检测。",
    }, ensure_ascii=False)
    signature = subprocess.run(["openssl", "dgst", "-sha256", "-sign", os.path.join(HERE, "update-key.pem")],
                               input=payload.encode(), capture_output=True, check=True).stdout
    return json.dumps({"payload": payload, "signature": signature.hex()}).encode()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, kind, body, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (extra or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if host == "doh.example" and url.path == "/dns-query":
            name = query.get("name", "").lower().rstrip(".")
            if name in NAMES:
                answer = {"Status": 0, "Answer": [{"name": name, "type": 1, "TTL": 300, "data": NAMES[name][0]}]}
            else:
                answer = {"Status": 3}
            return self.send(200, "application/dns-json", json.dumps(answer).encode())
        if host == "update.example":
            apk = package()
            if url.path == "/latest.json":
                return self.send(200, "application/json", manifest(apk))
            if url.path == "/" + PACKAGE:
                return self.send(200, "application/vnd.android.package-archive", apk)
            return self.send(404, "text/plain", b"not found")
        if host not in PREFIX:
            return self.send(404, "text/plain", b"unknown host")
        if url.path.startswith("/api.php/provide/vod"):
            result = api(host, query)
            if host == "hongniu.example":
                return self.send(200, "text/xml; charset=utf-8", xml(result).encode())
            return self.send(200, "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode())
        poster = re.fullmatch(r"/posters/(\w+)\.png", url.path)
        if poster:
            digest = hashlib.sha256(poster.group(1).encode()).digest()
            return self.send(200, "image/png", png(60, 90, digest[:3]))
        media = re.fullmatch(r"/media/(\w+)/(\d+)/(\d+)\.(m3u8|mp4)", url.path)
        if media and media.group(4) == "m3u8":
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:4", "#EXT-X-MEDIA-SEQUENCE:0"]
            for n in range(3):
                lines += ["#EXTINF:4.0,", "%s/seg%d.ts" % (media.group(3), n)]
            return self.send(200, "application/vnd.apple.mpegurl", ("\n".join(lines + ["#EXT-X-ENDLIST"]) + "\n").encode())
        if re.fullmatch(r"/media/\w+/\d+/\d+/seg\d+\.ts", url.path):
            return self.send(200, "video/mp2t", (b"\x47" + b"\xff" * 187) * 64)
        if media:
            return self.ranged(b"\0\0\0\x18ftypmp42\0\0\0\0mp42isom" + b"\0" * 4072)
        return self.send(404, "text/plain", b"not found")

    def ranged(self, body):
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range") or "")
        if not match:
            return self.send(200, "video/mp4", body, {"Accept-Ranges": "bytes"})
        start = int(match.group(1) or 0)
        end = min(len(body) - 1, int(match.group(2))) if match.group(2) else len(body) - 1
        return self.send(206, "video/mp4", body[start:end + 1],
                         {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, len(body))})


def serve(cert, key):
    servers = [ThreadingHTTPServer(("0.0.0.0", 80), Handler)]
    tls = ThreadingHTTPServer((NAMES["doh.example"][0], 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    servers.append(tls)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stand-ins ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    if sys.argv[1] == "hosts":
        print("127.0.0.1 localhost")
        for name, (address, listed) in NAMES.items():
            if listed:
                print(address, name)
    else:
        serve(sys.argv[2], sys.argv[3])
