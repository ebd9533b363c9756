#!/usr/bin/env python3
"""Stand-in for OBS Studio with its websocket server (protocol v5), for the program's OBS actions
and OBS events.

The program connects to ws://{obsWebsocketIp}:{obsWebsocketPort} (its settings, default
localhost:4455) and logs in with obsWebsocketPassword. This stand-in listens there, sends Hello
with a password challenge (when --password is given), checks the Identify answer the way OBS
does (base64 sha256 of base64 sha256(password + salt) + challenge) and closes with 4009
"Authentication failed." when it does not match. It then answers the requests and request
batches the program sends (scene, input, filter, profile, collection and transition lists, output
states, stats) from its own state; the requests of the program's actions (scene switch, preview,
source visibility, filters, mute and volume, stream, record, replay buffer, virtual camera, studio
mode, transitions, profiles, collections, input settings, screenshots) change that state and send
the events OBS sends, so the program's OBS events fire.

Commands on stdin make changes on the OBS side that the program must see (see HELP). Every
request received and every event sent is printed. Python 3 standard library only; the websocket
framing is written out here.
"""

import argparse
import base64
import copy
import hashlib
import json
import math
import os
import shlex
import socket
import struct
import sys
import threading
import time
import zlib

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

HELP = """commands (names with spaces in quotes):
  scene NAME             switch the program scene in OBS
  preview NAME           switch the preview scene (studio mode only)
  studio on|off          turn studio mode on or off
  record start|stop|pause|resume
  stream start|stop
  replay start|stop|save
  vcam start|stop        virtual camera
  mute INPUT | unmute INPUT
  volume INPUT DB        set an input's volume in dB
  show SCENE SOURCE | hide SCENE SOURCE
  filter SOURCE FILTER on|off
  profile NAME | collection NAME | transition NAME
  state                  print the current state
  quit"""

# Request status codes of the protocol
SUCCESS = 100
MISSING_FIELD = 300
INVALID_FIELD_TYPE = 401
OUTPUT_RUNNING = 500
OUTPUT_NOT_RUNNING = 501
OUTPUT_PAUSED = 502
OUTPUT_NOT_PAUSED = 503
STUDIO_MODE_NOT_ACTIVE = 506
UNKNOWN_REQUEST = 204
NOT_FOUND = 600


class RequestError(Exception):
    def __init__(self, code, comment):
        super().__init__(comment)
        self.code = code
        self.comment = comment


def say(text):
    sys.stdout.write(text + "\n")
    sys.stdout.flush()


def short(obj, limit=200):
    text = obj if isinstance(obj, str) else json.dumps(obj)
    return text if len(text) <= limit else text[:limit] + "..."


def blank_png():
    """A 1x1 white PNG, written where OBS would save a source screenshot."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\xff\xff\xff")) + chunk(b"IEND", b""))


# ---- websocket framing (server side: client frames are masked, ours are not) ----

class WebSocket:
    def __init__(self, sock):
        self.sock = sock
        self.buf = b""
        self.send_lock = threading.Lock()

    def _read(self, n):
        while len(self.buf) < n:
            data = self.sock.recv(65536)
            if not data:
                raise ConnectionError("closed")
            self.buf += data
        out, self.buf = self.buf[:n], self.buf[n:]
        return out

    def accept(self):
        while b"\r\n\r\n" not in self.buf:
            data = self.sock.recv(65536)
            if not data:
                raise ConnectionError("closed during handshake")
            self.buf += data
        head, self.buf = self.buf.split(b"\r\n\r\n", 1)
        key = None
        for line in head.decode("latin-1").split("\r\n")[1:]:
            name, _, value = line.partition(":")
            if name.strip().lower() == "sec-websocket-key":
                key = value.strip()
        if key is None:
            self.sock.sendall(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            raise ConnectionError("not a websocket request")
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode("latin-1")).digest()).decode()
        self.sock.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                           "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").encode("latin-1"))

    def send_frame(self, opcode, payload):
        head = bytes([0x80 | opcode])
        n = len(payload)
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        with self.send_lock:
            self.sock.sendall(head + payload)

    def send_text(self, text):
        self.send_frame(1, text.encode("utf-8"))

    def close(self, code, reason):
        try:
            self.send_frame(8, struct.pack(">H", code) + reason.encode("utf-8"))
        except OSError:
            pass

    def receive(self):
        """The next text message, or None when the client closes."""
        parts = []
        while True:
            b0, b1 = self._read(2)
            opcode = b0 & 0x0f
            n = b1 & 0x7f
            if n == 126:
                n = struct.unpack(">H", self._read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self._read(8))[0]
            mask = self._read(4) if b1 & 0x80 else b"\0\0\0\0"
            payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self._read(n)))
            if opcode == 8:
                self.close(1000, "")
                return None
            if opcode == 9:
                self.send_frame(0xA, payload)
                continue
            if opcode in (1, 2, 0):
                parts.append(payload)
                if b0 & 0x80:
                    return b"".join(parts).decode("utf-8")


# ---- what OBS holds ----

def make_state():
    inputs = {
        "Mic/Aux": {"kind": "wasapi_input_capture", "muted": False, "db": 0.0, "settings": {}},
        "Desktop Audio": {"kind": "wasapi_output_capture", "muted": False, "db": 0.0, "settings": {}},
        "Cam": {"kind": "dshow_input", "muted": False, "db": 0.0, "settings": {}},
        "Title": {"kind": "text_ft2_source_v2", "muted": False, "db": 0.0, "settings": {"text": "Welcome"}},
        "Overlay": {"kind": "browser_source", "muted": False, "db": 0.0, "settings": {"url": "about:blank"}},
        "Clip": {"kind": "ffmpeg_source", "muted": False, "db": 0.0, "settings": {"local_file": ""}, "media": "OBS_MEDIA_STATE_STOPPED"},
    }
    collections = {
        "Main": {"scenes": [
            {"name": "Intro", "items": [{"id": 1, "source": "Title", "enabled": True}, {"id": 2, "source": "Clip", "enabled": True}]},
            {"name": "Live", "items": [{"id": 1, "source": "Cam", "enabled": True}, {"id": 2, "source": "Overlay", "enabled": True},
                                       {"id": 3, "source": "Title", "enabled": False}]},
            {"name": "BRB", "items": [{"id": 1, "source": "Title", "enabled": True}]},
        ], "program": "Intro", "preview": "Intro"},
        "Backup": {"scenes": [
            {"name": "Only Scene", "items": [{"id": 1, "source": "Cam", "enabled": True}]},
        ], "program": "Only Scene", "preview": "Only Scene"},
    }
    return {
        "inputs": inputs,
        "filters": {"Cam": [{"name": "Blur", "kind": "gpu_delay", "enabled": True},
                            {"name": "Color Correction", "kind": "color_filter_v2", "enabled": True}],
                    "Mic/Aux": [{"name": "Noise Suppression", "kind": "noise_suppress_filter_v2", "enabled": True}]},
        "collections": collections,
        "collection": "Main",
        "profiles": ["Untitled", "Streaming"],
        "profile": "Untitled",
        "transitions": [{"name": "Fade", "kind": "fade_transition"}, {"name": "Cut", "kind": "cut_transition"}],
        "transition": "Fade",
        "duration": 300,
        "studio": False,
        "outputs": {"record": {"active": False, "paused": False, "since": 0.0},
                    "stream": {"active": False, "since": 0.0, "bytes": 0},
                    "replay": {"active": False, "since": 0.0},
                    "vcam": {"active": False, "since": 0.0}},
        "hotkeys": ["OBSBasic.StartStreaming", "OBSBasic.StopStreaming", "OBSBasic.StartRecording",
                    "OBSBasic.StopRecording", "OBSBasic.EnablePreview", "OBSBasic.Screenshot"],
    }


class Obs:
    def __init__(self, password, record_dir):
        self.password = password
        self.record_dir = record_dir
        self.lock = threading.RLock()
        self.st = make_state()
        self.clients = []          # identified websockets, events go to them
        self.started = time.time()

    # ---- helpers on the state ----

    def coll(self):
        return self.st["collections"][self.st["collection"]]

    def scene(self, name):
        for s in self.coll()["scenes"]:
            if s["name"] == name:
                return s
        raise RequestError(NOT_FOUND, "No source was found by the name of `%s`." % name)

    def input(self, name):
        if name not in self.st["inputs"]:
            raise RequestError(NOT_FOUND, "No source was found by the name of `%s`." % name)
        return self.st["inputs"][name]

    def item(self, scene, item_id):
        if not isinstance(item_id, int) or isinstance(item_id, bool):
            raise RequestError(INVALID_FIELD_TYPE, "The field value of `sceneItemId` must be a number.")
        for it in self.scene(scene)["items"]:
            if it["id"] == item_id:
                return it
        raise RequestError(NOT_FOUND, "No scene items were found in scene `%s` with the ID `%d`." % (scene, item_id))

    def item_by_source(self, scene, source):
        for it in self.scene(scene)["items"]:
            if it["source"] == source:
                return it
        raise RequestError(NOT_FOUND, "No scene item `%s` in scene `%s`." % (source, scene))

    def filter(self, source, name):
        for f in self.st["filters"].get(source, []):
            if f["name"] == name:
                return f
        raise RequestError(NOT_FOUND, "No filter was found in the source `%s` with the name `%s`." % (source, name))

    @staticmethod
    def need(data, field, kind=None):
        if field not in data:
            raise RequestError(MISSING_FIELD, "Your request is missing the `%s` field." % field)
        value = data[field]
        if kind is not None and (not isinstance(value, kind) or (kind is int and isinstance(value, bool))):
            raise RequestError(INVALID_FIELD_TYPE, "The field value of `%s` has the wrong type." % field)
        return value

    # ---- events ----

    def emit(self, event_type, data):
        msg = json.dumps({"op": 5, "d": {"eventType": event_type, "eventIntent": 1, "eventData": data}})
        say("-> event %s %s" % (event_type, short(data)))
        for ws in list(self.clients):
            try:
                ws.send_text(msg)
            except OSError:
                pass

    def set_program(self, name, events):
        self.scene(name)
        self.coll()["program"] = name
        events.append(("CurrentProgramSceneChanged", {"sceneName": name}))

    def set_preview(self, name, events):
        self.scene(name)
        self.coll()["preview"] = name
        events.append(("CurrentPreviewSceneChanged", {"sceneName": name}))

    def set_studio(self, on, events):
        if self.st["studio"] != on:
            self.st["studio"] = on
            events.append(("StudioModeStateChanged", {"studioModeEnabled": on}))
            if on:
                self.set_preview(self.coll()["program"], events)

    def output(self, name, action, events):
        """start/stop/toggle/pause/resume of an output; returns the new active flag."""
        out = self.st["outputs"][name]
        event = {"record": "RecordStateChanged", "stream": "StreamStateChanged",
                 "replay": "ReplayBufferStateChanged", "vcam": "VirtualcamStateChanged"}[name]
        if action == "toggle":
            action = "stop" if out["active"] else "start"
        if action == "start":
            if out["active"]:
                raise RequestError(OUTPUT_RUNNING, "The output is already running.")
            out.update(active=True, since=time.time(), paused=False)
            extra = {"outputPath": None} if name in ("record",) else {}
            events.append((event, dict({"outputActive": False, "outputState": "OBS_WEBSOCKET_OUTPUT_STARTING"}, **extra)))
            events.append((event, dict({"outputActive": True, "outputState": "OBS_WEBSOCKET_OUTPUT_STARTED"}, **extra)))
        elif action == "stop":
            if not out["active"]:
                raise RequestError(OUTPUT_NOT_RUNNING, "The output is not running.")
            path = self.record_path() if name == "record" else None
            out.update(active=False, paused=False)
            extra = {"outputPath": path} if name == "record" else {}
            events.append((event, dict({"outputActive": True, "outputState": "OBS_WEBSOCKET_OUTPUT_STOPPING"}, **extra)))
            events.append((event, dict({"outputActive": False, "outputState": "OBS_WEBSOCKET_OUTPUT_STOPPED"}, **extra)))
            return False, path
        elif action in ("pause", "resume"):
            if not out["active"]:
                raise RequestError(OUTPUT_NOT_RUNNING, "The output is not running.")
            if action == "pause" and out["paused"]:
                raise RequestError(OUTPUT_PAUSED, "The output is paused.")
            if action == "resume" and not out["paused"]:
                raise RequestError(OUTPUT_NOT_PAUSED, "The output is not paused.")
            out["paused"] = action == "pause"
            state = "OBS_WEBSOCKET_OUTPUT_PAUSED" if out["paused"] else "OBS_WEBSOCKET_OUTPUT_RESUMED"
            events.append((event, {"outputActive": True, "outputState": state, "outputPath": None}))
        return out["active"], None

    def record_path(self):
        return os.path.join(self.record_dir, time.strftime("%Y-%m-%d %H-%M-%S") + ".mkv")

    def duration_ms(self, name):
        out = self.st["outputs"][name]
        return int((time.time() - out["since"]) * 1000) if out["active"] else 0

    @staticmethod
    def timecode(ms):
        s = ms // 1000
        return "%02d:%02d:%02d.%03d" % (s // 3600, s // 60 % 60, s % 60, ms % 1000)

    # ---- requests ----

    def request(self, rtype, data):
        """Runs one request; returns (status code, comment, response data, events)."""
        events = []
        with self.lock:
            try:
                handler = getattr(self, "r_" + rtype, None)
                if handler is None:
                    raise RequestError(UNKNOWN_REQUEST, "Your request type is not valid.")
                result = handler(data or {}, events)
                return SUCCESS, None, result, events
            except RequestError as e:
                return e.code, e.comment, None, []

    def r_GetVersion(self, d, ev):
        return {"obsVersion": "30.0.2", "obsWebSocketVersion": "5.1.0", "rpcVersion": 1,
                "availableRequests": sorted(n[2:] for n in dir(self) if n.startswith("r_")),
                "supportedImageFormats": ["png"], "platform": sys.platform, "platformDescription": "stand-in"}

    def r_GetStats(self, d, ev):
        return {"cpuUsage": 1.5, "memoryUsage": 250.0, "availableDiskSpace": 100000.0, "activeFps": 60.0,
                "averageFrameRenderTime": 0.5, "renderSkippedFrames": 0, "renderTotalFrames": int((time.time() - self.started) * 60),
                "outputSkippedFrames": 0, "outputTotalFrames": int((time.time() - self.started) * 60),
                "webSocketSessionIncomingMessages": 0, "webSocketSessionOutgoingMessages": 0}

    def r_GetProfileList(self, d, ev):
        return {"currentProfileName": self.st["profile"], "profiles": list(self.st["profiles"])}

    def r_SetCurrentProfile(self, d, ev):
        name = self.need(d, "profileName", str)
        if name not in self.st["profiles"]:
            raise RequestError(NOT_FOUND, "No profile was found by that name.")
        if name != self.st["profile"]:
            ev.append(("CurrentProfileChanging", {"profileName": self.st["profile"]}))
            self.st["profile"] = name
            ev.append(("CurrentProfileChanged", {"profileName": name}))

    def r_GetSceneCollectionList(self, d, ev):
        return {"currentSceneCollectionName": self.st["collection"], "sceneCollections": list(self.st["collections"])}

    def r_SetCurrentSceneCollection(self, d, ev):
        name = self.need(d, "sceneCollectionName", str)
        if name not in self.st["collections"]:
            raise RequestError(NOT_FOUND, "No scene collection was found by that name.")
        if name != self.st["collection"]:
            ev.append(("CurrentSceneCollectionChanging", {"sceneCollectionName": self.st["collection"]}))
            self.st["collection"] = name
            ev.append(("CurrentSceneCollectionChanged", {"sceneCollectionName": name}))

    def r_GetSceneList(self, d, ev):
        c = self.coll()
        n = len(c["scenes"])
        # OBS lists the scenes bottom first, with the index counted from the bottom
        scenes = [{"sceneName": s["name"], "sceneIndex": n - 1 - i} for i, s in enumerate(c["scenes"])][::-1]
        return {"currentProgramSceneName": c["program"],
                "currentPreviewSceneName": c["preview"] if self.st["studio"] else None, "scenes": scenes}

    def r_SetCurrentProgramScene(self, d, ev):
        self.set_program(self.need(d, "sceneName", str), ev)

    def r_SetCurrentPreviewScene(self, d, ev):
        name = self.need(d, "sceneName", str)
        if not self.st["studio"]:
            raise RequestError(STUDIO_MODE_NOT_ACTIVE, "Studio mode is not active.")
        self.set_preview(name, ev)

    def r_GetSceneItemList(self, d, ev):
        s = self.scene(self.need(d, "sceneName", str))
        items = []
        for i, it in enumerate(s["items"]):
            items.append({"sceneItemId": it["id"], "sceneItemIndex": i, "sourceName": it["source"],
                          "sourceType": "OBS_SOURCE_TYPE_INPUT", "inputKind": self.st["inputs"][it["source"]]["kind"],
                          "isGroup": None, "sceneItemEnabled": it["enabled"], "sceneItemLocked": False})
        return {"sceneItems": items}

    def r_GetGroupSceneItemList(self, d, ev):
        raise RequestError(NOT_FOUND, "No group was found by the name of `%s`." % d.get("sceneName"))

    def r_GetSceneItemEnabled(self, d, ev):
        it = self.item(self.need(d, "sceneName", str), self.need(d, "sceneItemId"))
        return {"sceneItemEnabled": it["enabled"]}

    def r_SetSceneItemEnabled(self, d, ev):
        scene = self.need(d, "sceneName", str)
        it = self.item(scene, self.need(d, "sceneItemId"))
        on = self.need(d, "sceneItemEnabled", bool)
        if it["enabled"] != on:
            it["enabled"] = on
            ev.append(("SceneItemEnableStateChanged", {"sceneName": scene, "sceneItemId": it["id"], "sceneItemEnabled": on}))

    def r_GetSceneTransitionList(self, d, ev):
        cur = [t for t in self.st["transitions"] if t["name"] == self.st["transition"]][0]
        return {"currentSceneTransitionName": cur["name"], "currentSceneTransitionKind": cur["kind"],
                "transitions": [{"transitionName": t["name"], "transitionKind": t["kind"], "transitionFixed": t["kind"] == "cut_transition",
                                 "transitionConfigurable": False} for t in self.st["transitions"]]}

    def r_SetCurrentSceneTransition(self, d, ev):
        name = self.need(d, "transitionName", str)
        if name not in [t["name"] for t in self.st["transitions"]]:
            raise RequestError(NOT_FOUND, "No scene transition was found by that name.")
        if name != self.st["transition"]:
            self.st["transition"] = name
            ev.append(("CurrentSceneTransitionChanged", {"transitionName": name}))

    def r_SetCurrentSceneTransitionDuration(self, d, ev):
        ms = self.need(d, "transitionDuration", int)
        if not 50 <= ms <= 20000:
            raise RequestError(402, "The field value of `transitionDuration` is out of range.")
        self.st["duration"] = ms
        ev.append(("CurrentSceneTransitionDurationChanged", {"transitionDuration": ms}))

    def r_GetStudioModeEnabled(self, d, ev):
        return {"studioModeEnabled": self.st["studio"]}

    def r_SetStudioModeEnabled(self, d, ev):
        self.set_studio(self.need(d, "studioModeEnabled", bool), ev)

    def r_TriggerStudioModeTransition(self, d, ev):
        if not self.st["studio"]:
            raise RequestError(STUDIO_MODE_NOT_ACTIVE, "Studio mode is not active.")
        c = self.coll()
        program, preview = c["program"], c["preview"]
        ev.append(("SceneTransitionStarted", {"transitionName": self.st["transition"]}))
        self.set_program(preview, ev)
        self.set_preview(program, ev)
        ev.append(("SceneTransitionEnded", {"transitionName": self.st["transition"]}))

    def r_GetInputList(self, d, ev):
        return {"inputs": [{"inputName": n, "inputKind": i["kind"], "unversionedInputKind": i["kind"].replace("_v2", "")}
                           for n, i in self.st["inputs"].items()]}

    def r_GetSpecialInputs(self, d, ev):
        names = {"desktop1": "Desktop Audio", "desktop2": None, "mic1": "Mic/Aux", "mic2": None, "mic3": None, "mic4": None}
        return {k: (v if v in self.st["inputs"] else None) for k, v in names.items()}

    def r_GetInputMute(self, d, ev):
        return {"inputMuted": self.input(self.need(d, "inputName", str))["muted"]}

    def r_SetInputMute(self, d, ev):
        name = self.need(d, "inputName", str)
        i = self.input(name)
        muted = self.need(d, "inputMuted", bool)
        if i["muted"] != muted:
            i["muted"] = muted
            ev.append(("InputMuteStateChanged", {"inputName": name, "inputMuted": muted}))

    def r_ToggleInputMute(self, d, ev):
        name = self.need(d, "inputName", str)
        i = self.input(name)
        i["muted"] = not i["muted"]
        ev.append(("InputMuteStateChanged", {"inputName": name, "inputMuted": i["muted"]}))
        return {"inputMuted": i["muted"]}

    def r_GetInputVolume(self, d, ev):
        db = self.input(self.need(d, "inputName", str))["db"]
        return {"inputVolumeDb": db, "inputVolumeMul": 10 ** (db / 20.0)}

    def r_SetInputVolume(self, d, ev):
        name = self.need(d, "inputName", str)
        i = self.input(name)
        if "inputVolumeDb" in d:
            db = float(self.need(d, "inputVolumeDb", (int, float)))
        elif "inputVolumeMul" in d:
            mul = float(self.need(d, "inputVolumeMul", (int, float)))
            db = -100.0 if mul <= 0 else 20 * math.log10(mul)
        else:
            raise RequestError(MISSING_FIELD, "You must specify one volume parameter.")
        if not -100.0 <= db <= 26.0:
            raise RequestError(402, "The field value of `inputVolumeDb` is out of range.")
        i["db"] = db
        ev.append(("InputVolumeChanged", {"inputName": name, "inputVolumeDb": db, "inputVolumeMul": 10 ** (db / 20.0)}))

    def r_GetInputSettings(self, d, ev):
        name = self.need(d, "inputName", str)
        i = self.input(name)
        return {"inputSettings": copy.deepcopy(i["settings"]), "inputKind": i["kind"]}

    def r_SetInputSettings(self, d, ev):
        i = self.input(self.need(d, "inputName", str))
        settings = self.need(d, "inputSettings", dict)
        if d.get("overlay", True):
            i["settings"].update(settings)
        else:
            i["settings"] = dict(settings)

    def r_PressInputPropertiesButton(self, d, ev):
        i = self.input(self.need(d, "inputName", str))
        prop = self.need(d, "propertyName", str)
        if i["kind"] != "browser_source" or prop not in ("refreshnocache",):
            raise RequestError(NOT_FOUND, "Unable to find a property by that name.")
        say("   (%s reloads its page)" % d["inputName"])

    def r_TriggerMediaInputAction(self, d, ev):
        name = self.need(d, "inputName", str)
        i = self.input(name)
        action = self.need(d, "mediaAction", str)
        if "media" not in i:
            raise RequestError(602, "The specified input is not a media input.")
        states = {"OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY": "OBS_MEDIA_STATE_PLAYING",
                  "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE": "OBS_MEDIA_STATE_PAUSED",
                  "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP": "OBS_MEDIA_STATE_STOPPED",
                  "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART": "OBS_MEDIA_STATE_PLAYING"}
        if action in states:
            i["media"] = states[action]
        elif action not in ("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_NEXT", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PREVIOUS"):
            raise RequestError(400, "The field value of `mediaAction` is invalid.")
        ev.append(("MediaInputActionTriggered", {"inputName": name, "mediaAction": action}))

    def r_GetSourceFilterList(self, d, ev):
        name = self.need(d, "sourceName", str)
        if name not in self.st["inputs"]:
            self.scene(name)
        return {"filters": [{"filterName": f["name"], "filterKind": f["kind"], "filterIndex": i, "filterEnabled": f["enabled"],
                             "filterSettings": {}} for i, f in enumerate(self.st["filters"].get(name, []))]}

    def r_SetSourceFilterEnabled(self, d, ev):
        source = self.need(d, "sourceName", str)
        name = self.need(d, "filterName", str)
        on = self.need(d, "filterEnabled", bool)
        f = self.filter(source, name)
        if f["enabled"] != on:
            f["enabled"] = on
            ev.append(("SourceFilterEnableStateChanged", {"sourceName": source, "filterName": name, "filterEnabled": on}))

    def r_GetHotkeyList(self, d, ev):
        return {"hotkeys": list(self.st["hotkeys"])}

    def r_TriggerHotkeyByKeySequence(self, d, ev):
        mods = d.get("keyModifiers") or {}
        held = [m for m in ("shift", "control", "alt", "command") if mods.get(m)]
        say("   (hotkey %s pressed)" % "+".join(held + [d.get("keyId", "")]))

    def r_SaveSourceScreenshot(self, d, ev):
        name = self.need(d, "sourceName", str)
        if name not in self.st["inputs"]:
            self.scene(name)
        path = self.need(d, "imageFilePath", str)
        if self.need(d, "imageFormat", str) != "png":
            raise RequestError(400, "Your specified image format is invalid or not supported.")
        try:
            with open(path, "wb") as f:
                f.write(blank_png())
        except OSError as e:
            raise RequestError(702, "Failed to save screenshot: %s" % e)
        return {}

    def r_GetStreamStatus(self, d, ev):
        out = self.st["outputs"]["stream"]
        ms = self.duration_ms("stream")
        frames = ms * 60 // 1000
        return {"outputActive": out["active"], "outputReconnecting": False, "outputTimecode": self.timecode(ms),
                "outputDuration": ms, "outputCongestion": 0.0, "outputBytes": ms * 750,
                "outputSkippedFrames": 0, "outputTotalFrames": frames}

    def r_GetRecordStatus(self, d, ev):
        out = self.st["outputs"]["record"]
        ms = self.duration_ms("record")
        return {"outputActive": out["active"], "outputPaused": out["paused"], "outputTimecode": self.timecode(ms),
                "outputDuration": ms, "outputBytes": ms * 1000}

    def r_GetVirtualCamStatus(self, d, ev):
        return {"outputActive": self.st["outputs"]["vcam"]["active"]}

    def r_GetReplayBufferStatus(self, d, ev):
        return {"outputActive": self.st["outputs"]["replay"]["active"]}

    def _out(name, action, key="outputActive"):
        def run(self, d, ev):
            active, path = self.output(name, action, ev)
            if action == "toggle":
                return {key: active}
            if name == "record" and action == "stop":
                return {"outputPath": path}
        return run

    r_StartRecord = _out("record", "start")
    r_StopRecord = _out("record", "stop")
    r_ToggleRecord = _out("record", "toggle")
    r_PauseRecord = _out("record", "pause")
    r_ResumeRecord = _out("record", "resume")
    r_StartStream = _out("stream", "start")
    r_StopStream = _out("stream", "stop")
    r_ToggleStream = _out("stream", "toggle")
    r_StartReplayBuffer = _out("replay", "start")
    r_StopReplayBuffer = _out("replay", "stop")
    r_ToggleReplayBuffer = _out("replay", "toggle")
    r_StartVirtualCam = _out("vcam", "start")
    r_StopVirtualCam = _out("vcam", "stop")
    r_ToggleVirtualCam = _out("vcam", "toggle")
    del _out

    def r_SaveReplayBuffer(self, d, ev):
        if not self.st["outputs"]["replay"]["active"]:
            raise RequestError(OUTPUT_NOT_RUNNING, "The replay buffer is not active.")
        path = os.path.join(self.record_dir, "Replay " + time.strftime("%Y-%m-%d %H-%M-%S") + ".mkv")
        ev.append(("ReplayBufferSaved", {"savedReplayPath": path}))

    # ---- a connection ----

    def serve(self, conn, addr):
        ws = WebSocket(conn)
        try:
            ws.accept()
            salt = base64.b64encode(os.urandom(32)).decode()
            challenge = base64.b64encode(os.urandom(32)).decode()
            hello = {"obsWebSocketVersion": "5.1.0", "rpcVersion": 1}
            if self.password:
                hello["authentication"] = {"challenge": challenge, "salt": salt}
            ws.send_text(json.dumps({"op": 0, "d": hello}))
            say("client %s:%d connected, Hello sent" % addr[:2])
            identified = False
            while True:
                text = ws.receive()
                if text is None:
                    break
                try:
                    msg = json.loads(text)
                except ValueError:
                    ws.close(4002, "Unable to parse the message.")
                    break
                if not isinstance(msg, dict) or "op" not in msg:
                    # an older-protocol request; this protocol does not answer it
                    say("<- (not a v5 message, ignored) %s" % short(text, 120))
                    continue
                op, d = msg.get("op"), msg.get("d") or {}
                if op == 1:
                    if self.password:
                        secret = base64.b64encode(hashlib.sha256((self.password + salt).encode()).digest()).decode()
                        expected = base64.b64encode(hashlib.sha256((secret + challenge).encode()).digest()).decode()
                        if d.get("authentication") != expected:
                            say("<- Identify with a wrong password: closing with 4009")
                            ws.close(4009, "Authentication failed.")
                            break
                    identified = True
                    ws.send_text(json.dumps({"op": 2, "d": {"negotiatedRpcVersion": 1}}))
                    with self.lock:
                        self.clients.append(ws)
                    say("<- Identify: identified")
                elif not identified:
                    ws.close(4007, "The session is not identified.")
                    break
                elif op == 6:
                    self.handle_request(ws, d)
                elif op == 8:
                    self.handle_batch(ws, d)
        except (ConnectionError, OSError) as e:
            say("client %s:%d: %s" % (addr[0], addr[1], e))
        finally:
            with self.lock:
                if ws in self.clients:
                    self.clients.remove(ws)
            try:
                conn.close()
            except OSError:
                pass
            say("client %s:%d gone" % addr[:2])

    QUIET = ("GetStats", "GetStreamStatus", "GetRecordStatus")

    def run_one(self, r):
        rtype = r.get("requestType", "")
        if rtype not in self.QUIET:
            say("<- %s %s" % (rtype, short(r.get("requestData") or {}, 160)))
        code, comment, data, events = self.request(rtype, r.get("requestData"))
        if code != SUCCESS:
            say("   %s => %d %s" % (rtype, code, comment))
        out = {"requestType": rtype, "requestId": r.get("requestId", ""),
               "requestStatus": {"result": code == SUCCESS, "code": code}}
        if comment:
            out["requestStatus"]["comment"] = comment
        if data is not None:
            out["responseData"] = data
        return out, events

    def handle_request(self, ws, d):
        out, events = self.run_one(d)
        ws.send_text(json.dumps({"op": 7, "d": out}))
        for e in events:
            self.emit(*e)

    def handle_batch(self, ws, d):
        results, events = [], []
        halt = d.get("haltOnFailure", False)
        for r in d.get("requests") or []:
            out, ev = self.run_one(r)
            results.append(out)
            events += ev
            if halt and not out["requestStatus"]["result"]:
                break
        ws.send_text(json.dumps({"op": 9, "d": {"requestId": d.get("requestId", ""), "results": results}}))
        for e in events:
            self.emit(*e)

    # ---- stdin ----

    def command(self, line):
        words = shlex.split(line)
        if not words:
            return
        cmd, args = words[0].lower(), words[1:]
        ev = []
        with self.lock:
            try:
                if cmd == "scene" and len(args) == 1:
                    self.set_program(args[0], ev)
                elif cmd == "preview" and len(args) == 1:
                    if not self.st["studio"]:
                        raise RequestError(STUDIO_MODE_NOT_ACTIVE, "studio mode is off")
                    self.set_preview(args[0], ev)
                elif cmd == "studio" and args in (["on"], ["off"]):
                    self.set_studio(args[0] == "on", ev)
                elif cmd in ("record", "stream", "replay", "vcam") and len(args) == 1:
                    if cmd == "replay" and args[0] == "save":
                        self.r_SaveReplayBuffer({}, ev)
                    elif args[0] in ("start", "stop") or (cmd == "record" and args[0] in ("pause", "resume")):
                        self.output(cmd, args[0], ev)
                    else:
                        raise RequestError(0, "unknown: " + line)
                elif cmd in ("mute", "unmute") and len(args) == 1:
                    self.r_SetInputMute({"inputName": args[0], "inputMuted": cmd == "mute"}, ev)
                elif cmd == "volume" and len(args) == 2:
                    self.r_SetInputVolume({"inputName": args[0], "inputVolumeDb": float(args[1])}, ev)
                elif cmd in ("show", "hide") and len(args) == 2:
                    it = self.item_by_source(args[0], args[1])
                    self.r_SetSceneItemEnabled({"sceneName": args[0], "sceneItemId": it["id"], "sceneItemEnabled": cmd == "show"}, ev)
                elif cmd == "filter" and len(args) == 3 and args[2] in ("on", "off"):
                    self.r_SetSourceFilterEnabled({"sourceName": args[0], "filterName": args[1], "filterEnabled": args[2] == "on"}, ev)
                elif cmd == "profile" and len(args) == 1:
                    self.r_SetCurrentProfile({"profileName": args[0]}, ev)
                elif cmd == "collection" and len(args) == 1:
                    self.r_SetCurrentSceneCollection({"sceneCollectionName": args[0]}, ev)
                elif cmd == "transition" and len(args) == 1:
                    self.r_SetCurrentSceneTransition({"transitionName": args[0]}, ev)
                elif cmd == "state":
                    self.print_state()
                elif cmd in ("help", "?"):
                    say(HELP)
                else:
                    say("? " + line + "  (type help)")
            except (RequestError, ValueError) as e:
                say("! " + str(e))
                return
        for e in ev:
            self.emit(*e)

    def print_state(self):
        c = self.coll()
        say("collection %s, profile %s, transition %s (%d ms), studio mode %s" % (
            self.st["collection"], self.st["profile"], self.st["transition"], self.st["duration"], "on" if self.st["studio"] else "off"))
        say("program scene %s, preview scene %s" % (c["program"], c["preview"] if self.st["studio"] else "-"))
        for s in c["scenes"]:
            say("  scene %s: %s" % (s["name"], ", ".join("%s#%d%s" % (i["source"], i["id"], "" if i["enabled"] else " (hidden)") for i in s["items"])))
        for n, i in self.st["inputs"].items():
            filters = ", ".join("%s%s" % (f["name"], "" if f["enabled"] else " (off)") for f in self.st["filters"].get(n, []))
            say("  input %s [%s] %s %.1f dB%s" % (n, i["kind"], "muted" if i["muted"] else "live", i["db"], "; filters: " + filters if filters else ""))
        o = self.st["outputs"]
        say("  recording %s, streaming %s, replay buffer %s, virtual camera %s" % (
            ("paused" if o["record"]["paused"] else "on") if o["record"]["active"] else "off",
            "on" if o["stream"]["active"] else "off", "on" if o["replay"]["active"] else "off", "on" if o["vcam"]["active"] else "off"))
        say("  %d identified client(s)" % len(self.clients))


def listen(host, port):
    socks = []
    hosts = [host] if host else ["127.0.0.1", "::1"]
    for h in hosts:
        try:
            fam = socket.AF_INET6 if ":" in h else socket.AF_INET
            s = socket.socket(fam, socket.SOCK_STREAM)
            s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            if fam == socket.AF_INET6:
                s.setsockopt(socket.IPPROTO_IPV6, socket.IPV6_V6ONLY, 1)
            s.bind((h, port))
            s.listen(16)
            socks.append(s)
        except OSError as e:
            if host:
                raise
            say("(not listening on %s: %s)" % (h, e))
    return socks


def main():
    ap = argparse.ArgumentParser(description="OBS websocket (v5) stand-in")
    ap.add_argument("--host", default="", help="address to listen on (default: 127.0.0.1 and ::1, i.e. localhost)")
    ap.add_argument("--port", type=int, default=4455, help="port (the program's obsWebsocketPort, default 4455)")
    ap.add_argument("--password", default="", help="server password (the program's obsWebsocketPassword); empty: no authentication")
    ap.add_argument("--record-dir", default=os.path.expanduser("~"), help="folder named in recording and replay paths, and nothing is written there")
    args = ap.parse_args()

    obs = Obs(args.password, args.record_dir)
    socks = listen(args.host, args.port)
    if not socks:
        sys.exit("cannot listen on port %d" % args.port)
    for s in socks:
        def loop(s=s):
            while True:
                conn, addr = s.accept()
                threading.Thread(target=obs.serve, args=(conn, addr), daemon=True).start()
        threading.Thread(target=loop, daemon=True).start()
    say("OBS stand-in listening on port %d (%s); password %s. Type help for commands." % (
        args.port, ", ".join(s.getsockname()[0] for s in socks), "set" if args.password else "off"))
    try:
        for line in sys.stdin:
            if line.strip().lower() in ("quit", "exit"):
                break
            obs.command(line.strip())
        else:
            # no more input (e.g. started in the background): keep serving
            while True:
                time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
