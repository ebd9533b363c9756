#!/usr/bin/env python3
"""Stand-in for the phone (the device app that shows the pages of buttons).

It connects to the program's Wi-Fi device port over mutual TLS with its own client key
(phone-key.pem / phone-cert.pem beside this file; the program's trust store trusts it) and checks
the program against server-cert.pem. It answers the program's requestAuth with the handshake a
phone sends and reports every upgrade as not bought: purchases are made in the phone's app store,
which is not here, so this stand-in has no way to report one bought.

It prints what the program sends in short lines and reads commands on stdin, one a line, sending
the packets a phone sends (see HELP). Python 3 standard library only.
"""

import argparse
import json
import os
import select
import socket
import ssl
import sys
import threading
import time

HERE = os.path.dirname(os.path.abspath(__file__))

# Upgrade ids a phone reports in its handshake; every one is reported not bought.
UPGRADE_IDS = ("1", "101", "201", "501", "601", "701")

HELP = """commands (x = column, y = row, both from 0):
  press X Y       tap a button (BTNU)
  down X Y        put a finger on a button (BTND); 'up X Y' lifts it (BTNU)
  up X Y          lift the finger (BTNU)
  slide X Y V     move a slider to value V (SLI)
  page NAME       switch page (PAGE); NAME is a page path or a page name, e.g. page (main)
  page            ask for the current page again
  show            print the current page again, with the titles as updated
  ping            ping the program
  close           close the connection and quit (also end of input)
  help            this list"""


class Phone:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.running = True
        self.sep = "/"             # path separator of the program, learnt from the pages it sends
        self.page = None           # current page: {"path", "title", "cols", "rows", "buttons"}
        self.pages_loaded = 0
        self.user_pings = 0
        self.ready = threading.Event()  # set when the first page came: the program takes packets from then on
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
        ctx.check_hostname = False  # the program's certificate names no host
        ctx.load_verify_locations(os.path.join(HERE, "server-cert.pem"))
        ctx.load_cert_chain(os.path.join(HERE, "phone-cert.pem"), os.path.join(HERE, "phone-key.pem"))
        raw = socket.create_connection((args.host, args.port), timeout=10)
        self.sock = ctx.wrap_socket(raw)
        self.sock.settimeout(None)
        self.own_ip = self.sock.getsockname()[0]

    # ---- sending ----

    def send(self, obj):
        line = (json.dumps(obj, separators=(",", ":")) + "\n").encode("utf-8")
        with self.lock:
            self.sock.sendall(line)

    def packet(self, kind, data):
        a = self.args
        self.send({"pT": kind, "pD": data, "pAT": "", "pAC": "", "pUP": False, "v": 1, "pOS": "Android",
                   "pRX": a.width, "pRY": a.height, "pSO": 0, "pDN": a.name})

    def handshake(self):
        a = self.args
        self.send({"versionCode": 400, "platform": "Android", "deviceName": a.name, "instanceName": a.id,
                   "deviceIp": self.own_ip, "connectionType": 1, "deviceWidth": a.width,
                   "deviceHeight": a.height, "deviceSecurityCode": a.code,
                   "upgrades": {i: False for i in UPGRADE_IDS},
                   "params": {"startPage": "", "initialMessage": ""}, "msgId": "m1"})

    def page_path(self, name):
        if name.endswith(".tml") and (name.startswith("/") or name.startswith("\\")):
            return name
        if not name.endswith(".tml"):
            name += ".tml"
        return self.sep + name.lstrip("/\\").replace("/", self.sep).replace("\\", self.sep)

    # ---- receiving ----

    def reader(self):
        buf = b""
        while self.running:
            if not self.sock.pending():
                r, _, _ = select.select([self.sock], [], [], 0.5)
                if not r:
                    continue
            with self.lock:
                try:
                    data = self.sock.recv(1 << 16)
                except (OSError, ssl.SSLError) as e:
                    data = b""
                    if self.running:
                        say("connection error: %s" % e)
            if not data:
                if self.running:
                    say("the program closed the connection")
                self.running = False
                os._exit(0)
            buf += data
            while b"\n" in buf:
                line, buf = buf.split(b"\n", 1)
                if line.strip():
                    self.handle(line.decode("utf-8", "replace"))

    def handle(self, line):
        try:
            msg = json.loads(line)
        except ValueError:
            say("? " + short(line))
            return
        t = msg.get("type", "")
        if t == "requestAuth":
            say("program asks for the handshake: sending it as '%s' (every upgrade unpaid)" % self.args.name)
            self.handshake()
        elif t == "authenticated":
            say("authenticated")
        elif t == "authenticationRejected":
            say("refused: %s (code %s)" % (msg.get("reason"), msg.get("code")))
        elif t == "loadPage":
            self.load_page(msg.get("pageJson", {}))
        elif t == "updatePkg":
            try:
                items = json.loads(msg.get("data", {}).get("msg", "[]"))
            except ValueError:
                items = []
            for item in items:
                self.update(item)
        elif t == "updateButton":
            self.set_title(msg.get("x"), msg.get("y"), msg.get("data", {}).get("T", ""))
            say("button (%s,%s) replaced: %s" % (msg.get("x"), msg.get("y"), quote(msg.get("data", {}).get("T", ""))))
        elif t == "cval":
            say("value %s = %s" % (msg.get("id"), msg.get("val")))
        elif t == "imageUpload":
            d = msg.get("data", {})
            say("image for (%s,%s): %s" % (d.get("gridPositionX"), d.get("gridPositionY"), d.get("imageName")))
        elif t == "updatePageBackground":
            say("page background: %s" % msg.get("backgroundImageName"))
        elif t == "pong":
            if self.user_pings > 0:
                self.user_pings -= 1
                say("pong")
        elif t == "close":
            say("program closes the connection: %s" % msg.get("msg", ""))
        else:
            say("%s: %s" % (t or "message", short(json.dumps({k: v for k, v in msg.items() if k != "type"}))))

    def load_page(self, pj):
        self.pages_loaded += 1
        self.ready.set()
        path = pj.get("pagePath", "")
        if "\\" in path:
            self.sep = "\\"
        buttons = {}
        for y, row in enumerate(pj.get("BUTTONS", [])):
            for x, b in enumerate(row):
                if b:
                    buttons[(x, y)] = {"title": b.get("T", ""), "slider": b.get("kCT") == 2}
        self.page = {"path": path, "title": pj.get("KEY_TITLE", ""), "cols": pj.get("KEY_COLUMNS"),
                     "rows": pj.get("KEY_ROWS"), "buttons": buttons}
        self.show()

    def show(self):
        p = self.page
        if p is None:
            say("no page yet")
            return
        say("page %s  (%s, %sx%s)" % (p["path"], p["title"], p["cols"], p["rows"]))
        for (x, y) in sorted(p["buttons"], key=lambda k: (k[1], k[0])):
            b = p["buttons"][(x, y)]
            say("  (%d,%d) %s%s" % (x, y, quote(b["title"]), "  [slider]" if b["slider"] else ""))

    def set_title(self, x, y, title):
        if self.page is not None and (x, y) in self.page["buttons"]:
            self.page["buttons"][(x, y)]["title"] = title

    def update(self, item):
        t = item.get("type", "?")
        x, y = item.get("btnX"), item.get("btnY")
        if t == "updateButtonTitle":
            self.set_title(x, y, item.get("btnTitle", ""))
            say("title (%s,%s) -> %s" % (x, y, quote(item.get("btnTitle", ""))))
            return
        rest = {k: v for k, v in item.items() if k not in ("type", "btnX", "btnY", "pageTitle")}
        where = " (%s,%s)" % (x, y) if x is not None else ""
        say("%s%s %s" % (t, where, short(json.dumps(rest, separators=(",", ":")))))

    # ---- commands ----

    def wait_for_page(self, before, path):
        time.sleep(3)
        if self.running and self.pages_loaded == before:
            say("no page came back for %s: the program refused it or has no such page" % path)

    def command(self, line):
        words = line.split()
        if not words:
            return True
        cmd, rest = words[0].lower(), words[1:]
        try:
            if cmd in ("press", "up") and len(rest) == 2:
                self.packet("BTNU", {"x": int(rest[0]), "y": int(rest[1])})
            elif cmd == "down" and len(rest) == 2:
                self.packet("BTND", {"x": int(rest[0]), "y": int(rest[1])})
            elif cmd == "slide" and len(rest) == 3:
                self.packet("SLI", {"x": int(rest[0]), "y": int(rest[1]), "value": float(rest[2])})
            elif cmd == "page":
                path = self.page_path(line.strip()[4:].strip()) if rest else "getCurrentPage"
                before = self.pages_loaded
                self.packet("PAGE", {"pageId": path})
                if rest:
                    threading.Thread(target=self.wait_for_page, args=(before, path), daemon=True).start()
            elif cmd == "show":
                self.show()
            elif cmd == "ping":
                self.user_pings += 1
                self.send({"type": "ping"})
            elif cmd in ("close", "quit", "exit"):
                return False
            else:
                say(HELP)
        except ValueError:
            say(HELP)
        return True

    def keep_alive(self):
        # A phone pings now and then; the program drops a device silent for about 20 s.
        while self.running:
            time.sleep(5)
            if self.running:
                try:
                    self.send({"type": "ping"})
                except OSError:
                    return

    def close(self):
        try:
            self.send({"type": "close"})
        except OSError:
            pass
        self.running = False
        time.sleep(0.3)
        try:
            self.sock.close()
        except OSError:
            pass


def short(text, limit=160):
    text = text.replace("\n", "\\n")
    return text if len(text) <= limit else text[:limit] + "..."


def quote(title):
    return '"%s"' % (title or "").replace("\n", "\\n")


def say(text):
    sys.stdout.write(text + "\n")
    sys.stdout.flush()


def main():
    ap = argparse.ArgumentParser(description="Phone stand-in: connects to the program's device port.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=12135)
    ap.add_argument("--name", default="Phone stand-in", help="device name shown in the program")
    ap.add_argument("--id", default="phone-stand-in-1", help="device id")
    ap.add_argument("--width", type=int, default=1280)
    ap.add_argument("--height", type=int, default=720)
    ap.add_argument("--code", default="", help="security code, when the program asks for one")
    args = ap.parse_args()
    try:
        phone = Phone(args)
    except (OSError, ssl.SSLError) as e:
        say("cannot connect to %s:%d: %s" % (args.host, args.port, e))
        sys.exit(1)
    say("connected to %s:%d" % (args.host, args.port))
    say(HELP)
    threading.Thread(target=phone.reader, daemon=True).start()
    threading.Thread(target=phone.keep_alive, daemon=True).start()
    phone.ready.wait(15)  # lines typed (or piped) before the first page would be lost
    for line in sys.stdin:
        if not phone.running or not phone.command(line):
            break
    phone.close()


if __name__ == "__main__":
    main()
