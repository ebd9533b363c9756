#!/usr/bin/env python3
"""Stand-in for XSplit Broadcaster with the program's XSplit plugin loaded in it.

The plugin is a websocket client of the program: it connects to ws://HOST:PORT, the program's
XSplit server on its xsplitPort setting (default 8889), and keeps trying until the program is up.
It prints every command the program sends from a button press and carries it out on its own
state (scenes with their sources, recording, the streaming channels, mic and speaker mute and
volume, silence detection, noise suppression), answering with the messages the program reads:
TP950 (the scene list, on TP001), TP910 (the scene now shown), TP900 / TP901 (a channel or the
local recording started / stopped). Commands on stdin make the same changes from the XSplit side
(see HELP). Python 3 standard library only; the websocket framing is written out here.
"""

import argparse
import base64
import hashlib
import json
import os
import shlex
import socket
import struct
import sys
import threading
import time

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
RECORDING = "Local Recording"

HELP = """commands (names with spaces in quotes):
  scene NAME            show another scene in XSplit (sends TP910)
  record start|stop     start / stop the local recording (TP900 / TP901)
  live CHANNEL          start broadcasting on a channel, e.g. live Twitch (TP900)
  offline CHANNEL       stop broadcasting on a channel (TP901)
  scenes                send the scene list again (TP950)
  send TEXT             send TEXT as it is
  state                 print the current state
  quit"""


def say(text):
    sys.stdout.write(text + "\n")
    sys.stdout.flush()


class XSplit:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.sock = None
        self.buf = b""
        self.scenes = [
            {"id": "1", "name": "Intro", "sources": [{"id": "s1", "name": "Logo", "visible": True},
                                                     {"id": "s2", "name": "Music", "visible": True}]},
            {"id": "2", "name": "Live", "sources": [{"id": "s3", "name": "Webcam", "visible": True},
                                                    {"id": "s4", "name": "Game Capture", "visible": True},
                                                    {"id": "s5", "name": "Alerts", "visible": False}]},
            {"id": "3", "name": "Be Right Back", "sources": [{"id": "s6", "name": "BRB Card", "visible": True}]},
        ]
        self.current = "1"
        self.channels = {c: False for c in ("Twitch", "YouTube", "Facebook", "Restream", "Custom RTMP")}
        self.recording = False
        self.paused = False
        self.mic_muted = False
        self.speaker_muted = False
        self.mic_volume = 100
        self.speaker_volume = 100
        self.silence_detection = False
        self.noise_suppression = False
        self.push_to_live = 0

    # ---- websocket client framing (our frames are masked, the server's are not) ----

    def connect(self):
        s = socket.create_connection((self.args.host, self.args.port), timeout=10)
        key = base64.b64encode(os.urandom(16)).decode()
        s.sendall(("GET / HTTP/1.1\r\nHost: %s:%d\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                   "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n" % (self.args.host, self.args.port, key)).encode())
        buf = b""
        while b"\r\n\r\n" not in buf:
            data = s.recv(4096)
            if not data:
                raise ConnectionError("closed during handshake")
            buf += data
        head, buf = buf.split(b"\r\n\r\n", 1)
        lines = head.decode("latin-1").split("\r\n")
        expected = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        accept = [l.split(":", 1)[1].strip() for l in lines[1:] if l.lower().startswith("sec-websocket-accept:")]
        if " 101 " not in lines[0] + " " or accept != [expected]:
            raise ConnectionError("handshake refused: " + lines[0])
        s.settimeout(None)
        self.sock, self.buf = s, buf

    def _read(self, n):
        while len(self.buf) < n:
            data = self.sock.recv(65536)
            if not data:
                raise ConnectionError("closed by the program")
            self.buf += data
        out, self.buf = self.buf[:n], self.buf[n:]
        return out

    def receive(self):
        while True:
            b0, b1 = self._read(2)
            n = b1 & 0x7f
            if n == 126:
                n = struct.unpack(">H", self._read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self._read(8))[0]
            mask = self._read(4) if b1 & 0x80 else b"\0\0\0\0"
            payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self._read(n)))
            opcode = b0 & 0x0f
            if opcode == 8:
                raise ConnectionError("closed by the program")
            if opcode == 9:
                self.frame(0xA, payload)
                continue
            if opcode == 1:
                return payload.decode("utf-8")

    def frame(self, opcode, payload):
        mask = os.urandom(4)
        n = len(payload)
        head = bytes([0x80 | opcode])
        if n < 126:
            head += bytes([0x80 | n])
        elif n < 65536:
            head += bytes([0x80 | 126]) + struct.pack(">H", n)
        else:
            head += bytes([0x80 | 127]) + struct.pack(">Q", n)
        data = head + mask + bytes(c ^ mask[i % 4] for i, c in enumerate(payload))
        with self.lock:
            if self.sock is None:
                raise ConnectionError("not connected")
            self.sock.sendall(data)

    def send(self, obj):
        text = obj if isinstance(obj, str) else json.dumps(obj)
        try:
            self.frame(1, text.encode("utf-8"))
            say("-> " + text)
        except OSError as e:
            say("! not sent (%s): %s" % (e, text))

    # ---- state ----

    def scene_by_id(self, sid):
        return next((s for s in self.scenes if s["id"] == sid), None)

    def scene_by_name(self, name):
        return next((s for s in self.scenes if s["name"].lower() == name.lower()), None)

    def send_scenes(self):
        self.send({"type": "TP950", "scenes": [{"id": s["id"], "name": s["name"],
                                                "sources": [{"id": x["id"], "name": x["name"]} for x in s["sources"]]}
                                               for s in self.scenes]})

    def show_scene(self, scene):
        self.current = scene["id"]
        self.send({"type": "TP910", "scene": scene["name"]})

    def set_channel(self, channel, live):
        if channel == RECORDING:
            if self.recording == live:
                say("   (recording already %s)" % ("on" if live else "off"))
                return
            self.recording, self.paused = live, False
        else:
            name = next((c for c in self.channels if c.lower() == channel.lower()), channel)
            if self.channels.get(name, False) == live:
                say("   (%s already %s)" % (name, "live" if live else "offline"))
                return
            self.channels[name] = live
            channel = name
        self.send({"type": "TP900" if live else "TP901", "channel": channel})

    def handle(self, msg):
        say("<- " + msg)
        code, _, arg = msg.partition("(TP)")
        if code == "TP001":
            self.send_scenes()
        elif code == "TP003":
            # the program asks for the state: the scene shown and what is running
            self.send({"type": "TP910", "scene": self.scene_by_id(self.current)["name"]})
            for c, live in self.channels.items():
                if live:
                    self.send({"type": "TP900", "channel": c})
            if self.recording:
                self.send({"type": "TP900", "channel": RECORDING})
        elif code == "TP020":
            scene = self.scene_by_id(arg)
            if scene is None:
                say("   (no scene with id %s)" % arg)
            else:
                self.show_scene(scene)
        elif code == "TP040":
            for s in self.scenes:
                for x in s["sources"]:
                    if x["id"] == arg:
                        x["visible"] = not x["visible"]
                        say("   (%s in %s now %s)" % (x["name"], s["name"], "shown" if x["visible"] else "hidden"))
                        return
            say("   (no source with id %s)" % arg)
        elif code == "TP100":
            self.mic_muted = not self.mic_muted
            say("   (microphone %s)" % ("muted" if self.mic_muted else "on"))
        elif code == "TP101":
            self.speaker_muted = not self.speaker_muted
            say("   (speakers %s)" % ("muted" if self.speaker_muted else "on"))
        elif code in ("TP102", "TP103"):
            try:
                value = max(0, min(100, int(arg)))
            except ValueError:
                say("   (not a volume: %s)" % arg)
                return
            if code == "TP102":
                self.speaker_volume = value
            else:
                self.mic_volume = value
            say("   (%s volume %d)" % ("speaker" if code == "TP102" else "microphone", value))
        elif code in ("TP450", "TP451"):
            on = arg == "1"
            if code == "TP450":
                self.silence_detection = on
            else:
                self.noise_suppression = on
            say("   (%s %s)" % ("silence detection" if code == "TP450" else "noise suppression", "on" if on else "off"))
        elif code == "TP400":
            self.push_to_live += 1
            say("   (preview pushed to live)")
        elif code in ("TP200", "TP201"):
            self.set_channel(arg, code == "TP200")
        elif code == "TP300":
            if arg == "1" or (arg == "3" and not self.recording):
                self.set_channel(RECORDING, True)
            elif arg == "2" or (arg == "3" and self.recording):
                self.set_channel(RECORDING, False)
            elif arg in ("4", "5"):
                if not self.recording:
                    say("   (not recording)")
                else:
                    self.paused = arg == "4"
                    say("   (recording %s)" % ("paused" if self.paused else "resumed"))
            else:
                say("   (unknown recording action %s)" % arg)
        else:
            say("   (unknown command)")

    def print_state(self):
        for s in self.scenes:
            say("  %sscene %s [%s]: %s" % ("* " if s["id"] == self.current else "", s["name"], s["id"],
                                          ", ".join("%s [%s]%s" % (x["name"], x["id"], "" if x["visible"] else " (hidden)") for x in s["sources"])))
        say("  recording %s; live on: %s" % (("paused" if self.paused else "on") if self.recording else "off",
                                             ", ".join(c for c, l in self.channels.items() if l) or "nothing"))
        say("  mic %s %d, speakers %s %d, silence detection %s, noise suppression %s" % (
            "muted" if self.mic_muted else "on", self.mic_volume, "muted" if self.speaker_muted else "on", self.speaker_volume,
            "on" if self.silence_detection else "off", "on" if self.noise_suppression else "off"))

    def command(self, line):
        words = shlex.split(line)
        if not words:
            return
        cmd, args = words[0].lower(), words[1:]
        if cmd == "scene" and len(args) == 1:
            scene = self.scene_by_name(args[0])
            if scene is None:
                say("! no scene " + args[0])
            else:
                self.show_scene(scene)
        elif cmd == "record" and args in (["start"], ["stop"]):
            self.set_channel(RECORDING, args[0] == "start")
        elif cmd in ("live", "offline") and len(args) == 1:
            self.set_channel(args[0], cmd == "live")
        elif cmd == "scenes":
            self.send_scenes()
        elif cmd == "send" and args:
            self.send(line.split(None, 1)[1])
        elif cmd == "state":
            self.print_state()
        elif cmd in ("help", "?"):
            say(HELP)
        else:
            say("? " + line + "  (type help)")

    def run(self):
        waiting = False
        while True:
            try:
                self.connect()
            except OSError as e:
                if not waiting:
                    say("waiting for the program on %s:%d (%s)" % (self.args.host, self.args.port, e))
                    waiting = True
                time.sleep(2)
                continue
            waiting = False
            say("connected to the program on %s:%d" % (self.args.host, self.args.port))
            try:
                while True:
                    self.handle(self.receive())
            except (OSError, ConnectionError) as e:
                say("connection ended: %s" % e)
            with self.lock:
                try:
                    self.sock.close()
                except OSError:
                    pass
                self.sock = None
            time.sleep(2)


def main():
    ap = argparse.ArgumentParser(description="XSplit plugin stand-in (websocket client of the program)")
    ap.add_argument("--host", default="127.0.0.1", help="the program's address")
    ap.add_argument("--port", type=int, default=8889, help="the program's xsplitPort setting (default 8889)")
    args = ap.parse_args()
    xs = XSplit(args)
    threading.Thread(target=xs.run, daemon=True).start()
    say("XSplit stand-in. Type help for commands.")
    try:
        for line in sys.stdin:
            if line.strip().lower() in ("quit", "exit"):
                return
            xs.command(line.strip())
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
