# Stand-in for the TV box's adbd (a device; plain stand-in), part of tvbox.py: adb.start(tv) listens on <tv ip>:5555.
# CNXN, then AUTH: a token; a signature is verified against the public keys it was given, else a new token
# asks for the key; a presented public key is accepted (as if the user allowed it), then CNXN.
# OPEN shell:<command>: am start [-n] <pkg>[/<activity>], pm install -r <path>, pm uninstall <pkg>; anything else
# an error text; the stream closes after its output. OPEN sync:: SEND <path>,<mode> / DATA / DONE writes the file
# (kept in memory), QUIT closes. Prints what it receives; notes the exchange ("adb ...") in the /received hook.
import base64
import hashlib
import os
import re
import shlex
import socket
import struct
import threading

from tvbox import package_of, log

CNXN, AUTH, OPEN, OKAY, WRTE, CLSE = (struct.unpack('<I', c)[0] for c in (b'CNXN', b'AUTH', b'OPEN', b'OKAY', b'WRTE', b'CLSE'))
PORT, MAX_DATA = 5555, 4096
# EMSA-PKCS1-v1_5 of a SHA-1 DigestInfo, the 20-byte token standing for the digest
SHA1_PREFIX = bytes.fromhex('3021300906052b0e03021a05000414')


def packet(cmd, a0, a1, data=b''):
    return struct.pack('<6I', cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff) + data


def name(cmd):
    return struct.pack('<I', cmd).decode('latin-1')


def public_key(payload):
    """(n, e) of adb's key format: base64 of {words, n0inv, n[words], rr[words], e} (little-endian), " name\\0"."""
    raw = base64.b64decode(payload.split(b'\0')[0].split(b' ')[0])
    words = struct.unpack_from('<I', raw)[0]
    n = int.from_bytes(raw[8:8 + 4 * words], 'little')
    return n, struct.unpack_from('<I', raw, 8 + 8 * words)[0]


def verified(keys, token, sig):
    for n, e in keys:
        k = (n.bit_length() + 7) // 8
        em = pow(int.from_bytes(sig, 'big'), e, n).to_bytes(k, 'big')
        if em == b'\0\1' + b'\xff' * (k - 3 - len(SHA1_PREFIX) - len(token)) + b'\0' + SHA1_PREFIX + token:
            return True
    return False


class Adbd:
    def __init__(self, tv):
        self.tv, self.keys, self.files = tv, [], {}

    def note(self, text):
        log('adb', text)
        with self.tv.lock:
            self.tv.received.append('adb ' + text)

    def serve(self, conn, addr):
        streams, ids = {}, iter(range(1, 1 << 30))  # our id -> {kind, buf, path, data}
        token = os.urandom(20)
        send = lambda *p: conn.sendall(packet(*p))
        try:
            while True:
                cmd, a0, a1, length, _, _ = struct.unpack('<6I', self.read(conn, 24))
                data = self.read(conn, length)
                log('adb <-', '%s:%d' % addr, name(cmd), a0, a1, len(data) if cmd == WRTE else data[:60])
                if cmd == CNXN:
                    send(AUTH, 1, 0, token)
                elif cmd == AUTH and a0 == 2:
                    ok = verified(self.keys, token, data)
                    self.note('AUTH signature ' + ('accepted' if ok else 'refused'))
                    if ok:
                        send(CNXN, 0x01000000, MAX_DATA, b'device::ro.product.model=TVBox;\0')
                    else:
                        token = os.urandom(20)
                        send(AUTH, 1, 0, token)
                elif cmd == AUTH and a0 == 3:
                    self.keys.append(public_key(data))
                    self.note('AUTH public key accepted')
                    send(CNXN, 0x01000000, MAX_DATA, b'device::ro.product.model=TVBox;\0')
                elif cmd == OPEN:
                    dest = data.rstrip(b'\0').decode('utf-8', 'replace')
                    self.note('OPEN ' + dest)
                    mine = next(ids)
                    kind = dest.split(':')[0]
                    if kind not in ('shell', 'sync'):
                        send(CLSE, 0, a0)
                        continue
                    streams[mine] = {'kind': kind, 'buf': b'', 'path': None, 'data': b''}
                    send(OKAY, mine, a0)
                    if kind == 'shell':  # its output, then CLSE once the phone took it
                        send(WRTE, mine, a0, self.shell(dest[6:]).encode('utf-8'))
                elif cmd == WRTE and a1 in streams:
                    s = streams[a1]
                    send(OKAY, a1, a0)
                    if s['kind'] == 'sync':
                        s['buf'] += data
                        reply = self.sync(s)
                        if reply is None:
                            del streams[a1]
                            send(CLSE, a1, a0)
                        elif reply:
                            send(WRTE, a1, a0, reply)
                elif cmd == OKAY and streams.get(a1, {}).get('kind') == 'shell':
                    del streams[a1]
                    send(CLSE, a1, a0)
                elif cmd == CLSE:
                    streams.pop(a1, None)
        except (OSError, EOFError) as e:
            log('adb connection from %s:%d ended:' % addr, e)
        conn.close()

    @staticmethod
    def read(conn, n):
        out = b''
        while len(out) < n:
            got = conn.recv(n - len(out))
            if not got:
                raise EOFError('closed')
            out += got
        return out

    def sync(self, s):
        """Takes the sync requests complete in the buffer; gives the reply to send (b'': none), None on QUIT."""
        reply = b''
        while len(s['buf']) >= 8:
            req, n = s['buf'][:4], struct.unpack_from('<I', s['buf'], 4)[0]
            if req == b'QUIT':
                self.note('sync QUIT')
                return None
            if req != b'DONE' and len(s['buf']) < 8 + n:
                break
            body, s['buf'] = s['buf'][8:8 + n], s['buf'][8 + (0 if req == b'DONE' else n):]
            if req == b'SEND':
                # like adbd: the path up to the last comma, the mode a number read up to the first non-digit
                path, _, mode = body.rpartition(b',')
                s['path'], s['data'] = path.decode('utf-8', 'replace'), b''
                self.note('sync SEND %s %s' % (s['path'], re.match(rb'\d*', mode).group().decode() or '0'))
            elif req == b'DATA' and s['path']:
                s['data'] += body
                self.note('sync DATA %d' % n)
            elif req == b'DONE' and s['path']:
                self.files[s['path']] = s['data']
                self.note('sync DONE %s %d %s' % (s['path'], len(s['data']), hashlib.md5(s['data']).hexdigest()))
                s['path'], reply = None, reply + b'OKAY\0\0\0\0'
            else:
                self.note('sync %s refused' % req.decode('latin-1'))
                msg = b'unsupported request'
                reply += b'FAIL' + struct.pack('<I', len(msg)) + msg
        return reply

    def shell(self, command):
        tv = self.tv
        try:
            args = shlex.split(command)
        except ValueError:
            args = []
        out = '/system/bin/sh: %s: not found\n' % (args[0] if args else command)
        if args[:2] == ['am', 'start'] and len(args) > 2:
            target = args[-1]
            pkg = target.split('/')[0]
            out = 'Starting: Intent { cmp=%s }\n' % target
            if not tv.start_app(pkg):
                out += 'Error type 3\nError: Activity class {%s} does not exist.\n' % target
        elif args[:2] == ['pm', 'install'] and len(args) > 2:
            data = self.files.get(args[-1])
            pkg = data and package_of(data)
            out = 'Success\n' if pkg else 'Failure [INSTALL_FAILED_INVALID_APK]\n'
            if pkg:
                tv.install(pkg, pkg)
        elif args[:2] == ['pm', 'uninstall'] and len(args) > 2:
            with tv.lock:
                gone = tv.apps.pop(args[-1], None)
            out = 'Success\n' if gone else 'Failure [DELETE_FAILED_INTERNAL_ERROR]\n'
            if gone:
                log('uninstalled', args[-1])
                tv.send('broadcast:android.intent.action.PACKAGE_REMOVED')
        log('adb shell', repr(command), '->', repr(out))
        return out


def start(tv):
    adbd = Adbd(tv)
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((tv.ip, PORT))
    srv.listen(5)

    def accept():
        while True:
            conn, addr = srv.accept()
            log('adb connection from %s:%d' % addr)
            threading.Thread(target=adbd.serve, args=(conn, addr), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
