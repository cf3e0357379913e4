# Stand-in for a TV box that runs the TV-side app (a device; plain stand-in).
# One process bound only to the address given: python3 -u stubs/tvbox/tvbox.py 127.0.0.2 [verify]
# UDP 42220 scan and 42221 control (the phone's RemoteControl protocol), SSDP on <ip>:1900, the TV
# app's HTTP on <ip>:2016. Prints every message it receives and sends. SIGSTOP/SIGCONT of the
# process make the TV go silent and come back. stubs/tvbox/adb.py, when present, is started with
# the same state: adb.start(tv). The control port is the TV app's (SERVER, installed and running at
# start): it answers only while that app runs. With "verify" the box starts with its ADB port closed and
# the TV app not installed; app_install then asks for the code it prints (chosen at random) until a
# request carries it (&code=).
import hashlib
import io
import json
import os
import random
import re
import socket
import string
import sys
import threading
import time
import urllib.parse
import urllib.request
import zipfile
from collections import deque
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SCAN, CONTROL, SSDP, HTTP = 42220, 42221, 1900, 2016
MODEL = 'TVBox S1'
DURATION = 45 * 60 * 1000  # length (ms) of a played video when the play request gives none
SERVER = 'com.love.tuidan'  # the TV-side app: its control port answers only while it runs


def log(*a):
    print('[tvbox]', *a, flush=True)


def udp(ip, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)  # the phone holds wildcard binds
    s.bind((ip, port))
    return s


class Tv:
    """The box's state, shared by its parts (and adb.py)."""

    def __init__(self, ip):
        self.ip = ip
        self.lock = threading.RLock()
        # installed apps: package -> app_list entry
        self.apps = {p: {'appname': n, 'packagename': p, 'flag': True, 'isrun': False, 'appcode': 1}
                     for p, n in (('com.android.settings', '设置'), ('com.android.gallery3d', '图库'),
                                  ('com.android.music', '音乐'), (SERVER, '电视端'))}
        self.apps[SERVER]['isrun'] = True
        self.records = []  # record_list.json entries, newest first
        self.playing = None
        self.phone, self.phone_ip, self.code, self.heard = None, None, '', 0
        self.received = deque(maxlen=50)  # test hook (GET /received): messages from the phone, heartbeats left out
        self.ctl = udp(ip, CONTROL)
        self.verify_code = None  # the code app_install asks for, while one is asked for

    def connected(self):
        # like the TV app's RemoteControl: the phone is gone 10 s after its last heartbeat
        return self.phone is not None and time.time() - self.heard < 10

    def send(self, text, addr=None):
        """To the paired phone with the pairing code (or raw to addr)."""
        if addr is None:
            if not self.connected():
                return
            addr, text = self.phone, self.code + text
        log('->', '%s:%d' % addr, text)
        self.ctl.sendto(text.encode('utf-8'), addr)

    def install(self, pkg, name, code=1):
        with self.lock:
            old = self.apps.get(pkg)
            self.apps[pkg] = {'appname': name or pkg, 'packagename': pkg, 'flag': False, 'isrun': False,
                              'appcode': code}
        log('installed', pkg)
        self.send('broadcast:android.intent.action.PACKAGE_' + ('REPLACED' if old else 'ADDED'))

    def start_app(self, pkg):
        with self.lock:
            app = self.apps.get(pkg)
            if app:
                app['isrun'] = True
        log('start', pkg, 'ok' if app else 'not installed')
        return app is not None

    def position(self):
        p = self.playing
        return min(p['duration'], p['pos'] + int((time.time() - p['at']) * 1000))

    def play(self, o):
        link = o.get('link', '')
        uuid = o.get('uuid') or hashlib.md5((link or o.get('title', '')).encode()).hexdigest()
        n = o.get('setNum', 0)
        p = {'uuid': uuid, 'title': o.get('title', ''), 'link': link, 'setNum': n, 'totalSet': o.get('totalSet', n),
             'duration': o.get('duration') or DURATION, 'pos': o.get('seekPosition', 0), 'at': time.time()}
        with self.lock:
            self.playing = p
            if link:
                self.records = [r for r in self.records if r['uuid'] != uuid]
                self.records.insert(0, {'uuid': uuid, 'title': p['title'], 'url': link, 'type': 2, 'index': n,
                                        'total': p['totalSet'], 'duration': p['duration'], 'progress': p['pos'],
                                        'upTime': int(time.time() * 1000)})
        if link:
            self.send('play_record:' + json.dumps({'type': 2, 'pid': uuid, 'title': p['title'], 'url': link,
                                                   'curSet': n, 'totalSet': p['totalSet'],
                                                   'duration': p['duration'], 'position': p['pos']},
                                                  ensure_ascii=False))


def package_of(data):
    """The package an APK (zip) declares in its text AndroidManifest.xml; None if none."""
    try:
        m = zipfile.ZipFile(io.BytesIO(data)).read('AndroidManifest.xml')
    except Exception:
        return None
    found = re.search(rb'package="([^"]+)"', m)
    return found and found.group(1).decode()


def scan(tv):
    s = udp(tv.ip, SCAN)
    while True:
        data, addr = s.recvfrom(4096)
        text = data.decode('utf-8', 'replace')
        log('<- scan', '%s:%d' % addr, text)
        if text.startswith('scan:'):
            reply = 'scanReply:%s|%s' % (tv.ip, MODEL)
            log('-> scan', '%s:%d' % addr, reply)
            s.sendto(reply.encode('utf-8'), addr)


def control(tv):
    while True:
        data, addr = tv.ctl.recvfrom(4096)
        text = data.decode('utf-8', 'replace')
        log('<-', '%s:%d' % addr, text)
        if not tv.apps.get(SERVER, {}).get('isrun'):
            log('dropped: the TV app is not running')
            continue
        if text.startswith('connect:'):
            ip = text[len('connect:'):]
            with tv.lock:
                if tv.connected() and ip != tv.phone_ip:
                    tv.send('disconnect:')
                if ip != tv.phone_ip or not tv.code:
                    tv.code = ''.join(random.choice(string.ascii_lowercase + string.digits) for _ in range(4))
                tv.phone, tv.phone_ip, tv.heard = addr, ip, time.time()
            tv.send('connect:' + tv.code, addr)
            continue
        if not tv.code or not text.startswith(tv.code):
            log('dropped: no pairing code')
            continue
        text = text[len(tv.code):]
        if text.startswith('['):
            if tv.connected():
                tv.heard = time.time()
                tv.send(']')
            continue
        tv.received.append(tv.code + text)
        if text.startswith('play:'):
            try:
                tv.play(json.loads(text[len('play:'):]))
            except ValueError as e:
                log('bad play:', e)
        elif text.startswith('play_control:'):
            try:
                pc = json.loads(text[len('play_control:'):])
            except ValueError:
                pc = {}
            with tv.lock:
                if tv.playing and pc.get('type') == 3:  # seek
                    tv.playing.update(pos=pc.get('position', 0), at=time.time())
                    log('seek to', tv.playing['pos'])
        # control:<keycode> and the rest are only printed


def player(tv):
    """play_status about once a second while a video plays."""
    while True:
        time.sleep(1)
        with tv.lock:
            p = tv.playing
            if not p:
                continue
            pos = tv.position()
            for r in tv.records:
                if r['uuid'] == p['uuid']:
                    r['progress'] = pos
            if pos >= p['duration']:
                tv.playing = None
        tv.send('play_status:' + json.dumps({'pid': p['uuid'], 'title': p['title'], 'setNum': p['setNum'],
                                             'totalSet': p['totalSet'], 'duration': p['duration'],
                                             'position': pos, 'isPlaying': pos < p['duration']},
                                            ensure_ascii=False))


def ssdp(tv):
    s = udp(tv.ip, SSDP)
    while True:
        data, addr = s.recvfrom(4096)
        text = data.decode('utf-8', 'replace')
        log('<- ssdp', '%s:%d' % addr, text.split('\r\n')[0])
        if text.startswith('M-SEARCH'):
            reply = ('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n'
                     'LOCATION: http://%s:%d/description.xml\r\nST: upnp:rootdevice\r\n'
                     'USN: uuid:tvbox-%s::upnp:rootdevice\r\nSERVER: Linux/4.9 UPnP/1.0 %s\r\n\r\n'
                     % (tv.ip, HTTP, tv.ip, MODEL))
            log('-> ssdp', '%s:%d' % addr, 'HTTP/1.1 200 OK')
            s.sendto(reply.encode('utf-8'), addr)


def http(tv):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, body, kind='application/json'):
            if not isinstance(body, str):
                body = json.dumps(body, ensure_ascii=False)
            log('-> http', body[:300])
            data = body.encode('utf-8')
            self.send_response(200)
            self.send_header('Content-Type', kind + '; charset=utf-8')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            self.wfile.flush()

        def do_GET(self):
            path, _, query = self.path.partition('?')
            log('<- http', self.client_address[0], self.path)
            if path == '/app_list':
                with tv.lock:
                    self.reply({'list': list(tv.apps.values())})
            elif path == '/app_start':
                pn = urllib.parse.parse_qs(query).get('pn', [''])[0]
                self.reply({'msg': '打开成功' if tv.start_app(pn) else '打开失败'})
            elif path == '/app_install':
                code = re.search(r'&code=([^&]*)$', query)
                query = query[:code.start()] if code else query
                if tv.verify_code:
                    if not code or urllib.parse.unquote(code.group(1)) != tv.verify_code:
                        log('verify code', tv.verify_code)
                        return self.reply({'msg': '验证码错误' if code else '请输入电视上显示的验证码',
                                           'needVerifyCode': True})
                    tv.verify_code = None
                q = urllib.parse.parse_qs(query)
                url, title = q.get('url', [''])[0], q.get('title', [''])[0]
                try:
                    data = urllib.request.urlopen(url, timeout=10).read()
                except Exception as e:
                    log('download failed:', url, e)
                    return self.reply({'msg': '安装失败', 'suc': False})
                # callers pass the app's name or its package as title
                pkg = package_of(data) or (title if re.fullmatch(r'\w+(\.\w+)+', title) else
                                           os.path.splitext(os.path.basename(urllib.parse.urlparse(url).path))[0])
                self.reply({'msg': '安装成功', 'suc': True})
                tv.install(pkg, title)
            elif path == '/record_list.json':
                with tv.lock:
                    self.reply(tv.records)
            elif path == '/description.xml':
                self.reply('<?xml version="1.0"?>\n<root xmlns="urn:schemas-upnp-org:device-1-0"><device>'
                           '<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>'
                           '<friendlyName>%s (%s)</friendlyName><manufacturer>TVBox</manufacturer>'
                           '<modelName>%s</modelName><UDN>uuid:tvbox-%s</UDN></device></root>'
                           % (MODEL, tv.ip, MODEL, tv.ip), 'text/xml')
            elif path == '/received':  # test hook: what it took from the phone since the last ask, one a line
                with tv.lock:
                    got, _ = '\n'.join(tv.received), tv.received.clear()
                self.reply(got, 'text/plain')
            else:
                self.send_error(404)

        def log_message(self, *a):
            pass

    ThreadingHTTPServer((tv.ip, HTTP), Handler).serve_forever()


def main():
    tv = Tv(sys.argv[1] if len(sys.argv) > 1 else '127.0.0.2')
    verify = sys.argv[2:3] == ['verify']
    if verify:
        del tv.apps[SERVER]
        tv.verify_code = ''.join(random.choice(string.digits) for _ in range(4))
    for part in (scan, control, player, ssdp, http):
        threading.Thread(target=part, args=(tv,), daemon=True).start()
    here = os.path.dirname(os.path.abspath(__file__))
    if not verify and os.path.exists(os.path.join(here, 'adb.py')):
        sys.path.insert(0, here)
        __import__('adb').start(tv)
    log('TV box on', tv.ip)
    while True:
        time.sleep(3600)


if __name__ == '__main__':
    main()
