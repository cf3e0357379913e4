# Stands for the app's backend server (PluginManager's data, updates, IP lookup, statistics), which can't be had.
# Python 3 stdlib; serves from data.json beside it; answers are computed from each request and that data.
# Start: python3 -u stubs/backend/backend.py 127.0.0.1 18080      (prints each request)
#
# API ("{base}" in the data = http://<Host of the request>; a path may start with /at/<ms> to answer
# as if the clock read <ms>):
#   GET /plugin            {version, help_url, black_urls:[substring], hook_script, search:{url, sites:{link: url}}, keys:{code: result}}
#   GET /tvapp             {url, md5, size} of the TV app's server.apk
#   GET /pan_list          [{name, link, enable, msg, logo, site}]
#   GET /top_video         {wd, site_list:[{name, link, logo, site}], video:[{name, wd:[titles of that category]}]}
#   GET /suggest?wd=K      ["word containing K", ...] (at most 10; K empty: the first 10)
#   GET /search?wd=K[&site=S]  HTML page listing the videos matching K (of site S's category)
#   GET /live.db           sqlite file: live_group(id, name), live_channel(vid, cid, type, name, epg_id, group_id)
#   GET /epg?vid=V&epg_id=E    [{startTime, endTime, text}] (ms) laid over the current day; [] for an unknown E
#   GET /time              {"time": ms}
#   GET /apps              [{name, packageName, icon, score, url, description, size, downloads, versionCode, updateTime}]
#   GET /videos            [{title, poster, score, url}]
#   GET /video/<i>         page of video i; its script calls win_tp.play(link, title)
#   GET /page/<name>       HTML page from data "pages" (help, network disks)
#   GET /upgrade           {vercode, vername, desc, url:[bad, good], md5}: the first url's file fails the md5
#   GET /iplookup[?ip=]    {country, area, region, city, isp, ip} for ip, else the caller's address
#   POST /userdata/total.do    "ok" for a gzip JSON object body with a "data" list, else 400
#   GET /files/<pkg>.apk   generated apk (zip) of a package: server.apk, dev.apk, dev-bad.apk, each app's
#   GET /icon/<name>.png, /poster/<i>.png   small solid PNG, colour from the name
import gzip, hashlib, html, io, json, os, re, sqlite3, struct, sys, tempfile, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))


def apk(name):
    """A zip named like an apk; dev-bad is dev with a byte more, so its md5 differs."""
    pkg, ver = {"server": (DATA["tv_app"]["package"], DATA["tv_app"]["versionCode"]),
                "dev": (DATA["app_package"], DATA["upgrade"]["vercode"]),
                "dev-bad": (DATA["app_package"], DATA["upgrade"]["vercode"])}.get(name, (name, 1))
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr(zipfile.ZipInfo("AndroidManifest.xml", (1980, 1, 1, 0, 0, 0)),
                   '<manifest package="%s" android:versionCode="%d"/>' % (pkg, ver))
    return out.getvalue() + (b"\0" if name == "dev-bad" else b"")


def png(name):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * 16 for _ in range(16))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def live_db():
    fd, path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE live_group(id INTEGER PRIMARY KEY, name TEXT)")
    db.execute("CREATE TABLE live_channel(vid INTEGER, cid INTEGER, type INTEGER, name TEXT, epg_id TEXT, group_id INTEGER)")
    for gid, g in enumerate(DATA["live"], 1):
        db.execute("INSERT INTO live_group VALUES(?, ?)", (gid, g["name"]))
        for c in g["channels"]:
            db.execute("INSERT INTO live_channel VALUES(?, ?, ?, ?, ?, ?)",
                       (c["vid"], c["cid"], c.get("type", 0), c["name"], c.get("epg_id", ""), gid))
    db.commit()
    db.close()
    with open(path, "rb") as f:
        body = f.read()
    os.remove(path)
    return body


def epg(epg_id, now):
    """The channel's programmes repeated from the local midnight of now to the next one."""
    progs = DATA["epg"].get(epg_id)
    if not progs:
        return []
    t = time.localtime(now / 1000)
    start = int(time.mktime((t.tm_year, t.tm_mon, t.tm_mday, 0, 0, 0, 0, 0, -1))) * 1000
    end, out, i = start + 86400000, [], 0
    while start < end:
        text, minutes = progs[i % len(progs)]
        out.append({"startTime": start, "endTime": min(start + minutes * 60000, end), "text": text})
        start += minutes * 60000
        i += 1
    return out


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
            % (html.escape(title), html.escape(title), body)).encode()


def matches(v, wd, site):
    cat = [s["category"] for s in DATA["sites"] if s["site"] == site]
    return wd.lower() in v["title"].lower() and (not cat or v["category"] == cat[0])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        print("backend: %s %s" % (self.client_address[0], fmt % args))

    def send(self, body, ctype="application/json; charset=utf-8", code=200):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).replace("{base}", "http://" + self.headers["Host"]).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            data = json.loads(gzip.decompress(body))
            ok = isinstance(data, dict) and isinstance(data.get("data"), list)
        except Exception:
            ok = False
        print("backend: POST %s: %d bytes, %s" % (self.path, len(body), "%d records" % len(data["data"]) if ok else "malformed"))
        if urlparse(self.path).path != "/userdata/total.do":
            return self.send(b"not found", "text/plain", 404)
        self.send(b"ok" if ok else b"bad body", "text/plain", 200 if ok else 400)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path, now = url.path, int(time.time() * 1000)
        m = re.match(r"/at/(\d+)(/.*)", path)
        if m:
            now, path = int(m.group(1)), m.group(2)
        base = "http://" + self.headers["Host"]
        videos = DATA["videos"]
        wd = q.get("wd", "")
        name = path.rsplit("/", 1)[-1].rsplit(".", 1)[0]
        if path == "/plugin":
            self.send(DATA["plugin"])
        elif path == "/tvapp":
            f = apk("server")
            self.send({"url": base + "/files/server.apk", "md5": hashlib.md5(f).hexdigest(), "size": len(f)})
        elif path == "/pan_list":
            self.send(DATA["pan_list"])
        elif path == "/top_video":
            cats = []
            for v in videos:
                if v["category"] not in cats:
                    cats.append(v["category"])
            self.send({"wd": videos[0]["title"], "site_list": DATA["sites"],
                       "video": [{"name": c, "wd": [v["title"] for v in videos if v["category"] == c]} for c in cats]})
        elif path == "/suggest":
            words = [v["title"] for v in videos] + DATA["words"]
            self.send([w for w in words if wd.lower() in w.lower()][:10])
        elif path == "/search":
            items = "".join('<li><a href="/video/%d">%s</a></li>' % (i, html.escape(v["title"]))
                            for i, v in enumerate(videos) if matches(v, wd, q.get("site", "")))
            self.send(page("搜索：" + wd, "<ul>%s</ul>" % (items or "<li>没有找到</li>")), "text/html; charset=utf-8")
        elif path == "/live.db":
            self.send(live_db(), "application/octet-stream")
        elif path == "/epg":
            self.send(epg(q.get("epg_id", ""), now))
        elif path == "/time":
            self.send({"time": now})
        elif path == "/apps":
            self.send([dict(a, icon=base + "/icon/%s.png" % a["packageName"], url=base + "/files/%s.apk" % a["packageName"],
                            size="%.1fKB" % (len(apk(a["packageName"])) / 1024.0)) for a in DATA["apps"]])
        elif path == "/videos":
            self.send([{"title": v["title"], "poster": "%s/poster/%d.png" % (base, i), "score": v["score"],
                        "url": "%s/video/%d" % (base, i)} for i, v in enumerate(videos)])
        elif re.match(r"/video/\d+$", path) and int(name) < len(videos):
            v = videos[int(name)]
            link = "%s/media/%s.mp4" % (base, quote(v["title"]))
            self.send(page(v["title"], '<video src="%s" controls></video><p>%s</p><script>if(window.win_tp)win_tp.play(%s,%s);</script>'
                           % (link, html.escape(v["category"]), json.dumps(link), json.dumps(v["title"], ensure_ascii=False))),
                      "text/html; charset=utf-8")
        elif path.startswith("/page/") and name in DATA["pages"]:
            p = DATA["pages"][name]
            self.send(page(p["title"], p["body"]), "text/html; charset=utf-8")
        elif path == "/upgrade":
            self.send(dict(DATA["upgrade"], md5=hashlib.md5(apk("dev")).hexdigest()))
        elif path == "/iplookup":
            ip = q.get("ip") or self.client_address[0]
            self.send(dict(DATA["ip_lookup"].get(ip, {"country": "", "area": "", "region": "", "city": "", "isp": ""}), ip=ip))
        elif path.startswith("/files/") and path.endswith(".apk"):
            self.send(apk(name), "application/vnd.android.package-archive")
        elif re.match(r"/(icon|poster)/[^/]+\.png$", path):
            self.send(png(path), "image/png")
        else:
            self.send(b"not found", "text/plain", 404)


if __name__ == "__main__":
    host, port = sys.argv[1], int(sys.argv[2])
    print("backend: serving on %s:%d" % (host, port))
    ThreadingHTTPServer((host, port), Handler).serve_forever()
