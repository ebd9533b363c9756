#!/usr/bin/env python3
"""Stand-in for Streamlabs Desktop and its remote-control API (JSON-RPC 2.0, one JSON object a
line, over TCP on 127.0.0.1:28194, where the program looks for it).

It answers the program's event subscriptions and its reads (getScenes, activeScene, getModel,
getSources, collections) from its own state: scene collections with their scenes and scene
items, audio sources, streaming / recording / replay buffer status and studio mode. The
program's actions (makeSceneActive, setVisibility, setMuted, toggleStreaming, toggleRecording,
the replay buffer, studio mode, load of a collection) change that state and send the events the
program subscribed to (sceneSwitched, itemUpdated, streamingStatusChange, recordingStatusChange,
collectionSwitched). Commands on stdin make changes on the Streamlabs side (see HELP). Python 3
standard library only.
"""

import argparse
import json
import re
import shlex
import socket
import sys
import threading
import time

HELP = """commands (names with spaces in quotes):
  scene NAME            switch scene in Streamlabs (sceneSwitched)
  show SCENE ITEM | hide SCENE ITEM    (itemUpdated)
  stream                start / stop streaming (streamingStatusChange)
  record                start / stop recording (recordingStatusChange)
  collection NAME       load another scene collection (collectionSwitched)
  state                 print the current state
  quit"""

SUBSCRIBABLE = {
    "ScenesService": {"sceneSwitched", "sceneAdded", "sceneRemoved", "itemAdded", "itemRemoved", "itemUpdated"},
    "StreamingService": {"streamingStatusChange", "recordingStatusChange", "replayBufferStatusChange"},
    "SceneCollectionsService": {"collectionSwitched", "collectionUpdated", "collectionAdded", "collectionRemoved",
                                "collectionWillSwitch"},
    "AudioService": {"sourceAdded", "sourceUpdated", "sourceRemoved"},
}

STEP = 0.5  # seconds between e.g. "starting" and "live"


def say(text):
    sys.stdout.write(text + "\n")
    sys.stdout.flush()


def short(obj, limit=200):
    text = obj if isinstance(obj, str) else json.dumps(obj)
    return text if len(text) <= limit else text[:limit] + "..."


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def resource_args(resource):
    """'SceneItem["a","b","c"]' -> ('SceneItem', ['a', 'b', 'c'])"""
    m = re.match(r'^(\w+)\[(.*)\]$', resource)
    if not m:
        return resource, []
    try:
        return m.group(1), json.loads("[" + m.group(2) + "]")
    except ValueError:
        return m.group(1), []


class Streamlabs:
    def __init__(self):
        self.lock = threading.RLock()
        self.clients = []  # [conn, set of subscribed event ids, send lock]
        self.collections = {
            "c1": {"name": "My Stream", "scenes": [
                {"id": "scene_intro", "name": "Starting Soon", "items": [
                    {"id": "item_1", "sourceId": "src_timer", "name": "Countdown", "visible": True},
                    {"id": "item_2", "sourceId": "src_music", "name": "Music", "visible": True}]},
                {"id": "scene_main", "name": "Gameplay", "items": [
                    {"id": "item_3", "sourceId": "src_game", "name": "Game Capture", "visible": True},
                    {"id": "item_4", "sourceId": "src_cam", "name": "Webcam", "visible": True},
                    {"id": "item_5", "sourceId": "src_alerts", "name": "Alert Box", "visible": False}]},
                {"id": "scene_end", "name": "Ending", "items": [
                    {"id": "item_6", "sourceId": "src_credits", "name": "Credits", "visible": True}]},
            ], "active": "scene_intro"},
            "c2": {"name": "Just Chatting", "scenes": [
                {"id": "scene_chat", "name": "Chatting", "items": [
                    {"id": "item_7", "sourceId": "src_cam", "name": "Webcam", "visible": True}]},
            ], "active": "scene_chat"},
        }
        self.collection = "c1"
        self.audio = {
            "src_mic": {"name": "Mic/Aux", "muted": False},
            "src_desktop": {"name": "Desktop Audio", "muted": False},
            "src_music": {"name": "Music", "muted": False},
        }
        self.streaming = "offline"
        self.recording = "offline"
        self.replay = "offline"
        self.studio = False
        self.deferred = None  # events held back while a call is answered

    # ---- state helpers ----

    def scenes(self):
        return self.collections[self.collection]["scenes"]

    def scene(self, sid):
        for s in self.scenes():
            if s["id"] == sid:
                return s
        raise RpcError(-32602, "Scene %s not found" % sid)

    def scene_by_name(self, name):
        for s in self.scenes():
            if s["name"].lower() == name.lower():
                return s
        raise RpcError(-32602, "no scene " + name)

    def item_model(self, scene, it):
        return {"_type": "HELPER", "resourceId": 'SceneItem["%s","%s","%s"]' % (scene["id"], it["id"], it["sourceId"]),
                "id": it["id"], "sceneItemId": it["id"], "sourceId": it["sourceId"], "sceneId": scene["id"],
                "name": it["name"], "visible": it["visible"], "locked": False, "sceneNodeType": "item",
                "display": "horizontal"}

    def scene_model(self, s):
        return {"_type": "HELPER", "resourceId": 'Scene["%s"]' % s["id"], "id": s["id"], "name": s["name"],
                "nodes": [self.item_model(s, it) for it in s["items"]]}

    def model(self):
        return {"streamingStatus": self.streaming, "recordingStatus": self.recording,
                "replayBufferStatus": self.replay, "streamingStatusTime": time.strftime("%Y-%m-%dT%H:%M:%S"),
                "recordingStatusTime": time.strftime("%Y-%m-%dT%H:%M:%S"), "selectiveRecording": False}

    # ---- events ----

    def emit(self, event, data):
        if self.deferred is not None:
            self.deferred.append((event, data))
            return
        line = json.dumps({"jsonrpc": "2.0", "id": None, "result": {"_type": "EVENT", "emitter": "STREAM",
                                                                     "resourceId": event, "data": data}}) + "\n"
        sent = 0
        for conn, subs, lock in list(self.clients):
            if event in subs:
                try:
                    with lock:
                        conn.sendall(line.encode("utf-8"))
                    sent += 1
                except OSError:
                    pass
        say("-> event %s %s%s" % (event, short(data), "" if sent else "  (no one subscribed)"))

    def later(self, delay, fn, *args):
        def run():
            time.sleep(delay)
            with self.lock:
                fn(*args)
        threading.Thread(target=run, daemon=True).start()

    def switch_scene(self, s):
        self.collections[self.collection]["active"] = s["id"]
        self.emit("ScenesService.sceneSwitched", self.scene_model(s))

    def set_visible(self, scene, it, visible):
        it["visible"] = visible
        self.emit("ScenesService.itemUpdated", self.item_model(scene, it))

    def set_streaming(self, status):
        self.streaming = status
        self.emit("StreamingService.streamingStatusChange", status)

    def set_recording(self, status):
        self.recording = status
        self.emit("StreamingService.recordingStatusChange", status)

    def set_replay(self, status):
        self.replay = status
        self.emit("StreamingService.replayBufferStatusChange", status)

    def toggle_streaming(self):
        if self.streaming == "offline":
            self.set_streaming("starting")
            self.later(STEP, self.set_streaming, "live")
        elif self.streaming in ("live", "reconnecting"):
            self.set_streaming("ending")
            self.later(STEP, self.set_streaming, "offline")
        else:
            raise RpcError(-32000, "Streaming is %s" % self.streaming)

    def toggle_recording(self):
        if self.recording == "offline":
            self.set_recording("starting")
            self.later(STEP, self.set_recording, "recording")
        elif self.recording == "recording":
            self.set_recording("stopping")
            self.later(STEP, self.set_recording, "offline")
        else:
            raise RpcError(-32000, "Recording is %s" % self.recording)

    def load_collection(self, cid):
        if cid not in self.collections:
            raise RpcError(-32602, "Scene collection %s not found" % cid)
        if cid != self.collection:
            self.collection = cid
            self.emit("SceneCollectionsService.collectionSwitched", {"id": cid, "name": self.collections[cid]["name"]})
            self.emit("ScenesService.sceneSwitched", self.scene_model(self.scene(self.collections[cid]["active"])))
        else:
            say("   (%s is already loaded)" % self.collections[cid]["name"])

    # ---- requests ----

    def call(self, method, resource, args, subs):
        service, rargs = resource_args(resource)
        if service in SUBSCRIBABLE and method in SUBSCRIBABLE[service] and resource == service:
            subs.add(resource + "." + method)
            return {"_type": "SUBSCRIPTION", "resourceId": resource + "." + method, "emitter": "STREAM"}
        if resource == "ScenesService":
            if method == "getScenes":
                return [self.scene_model(s) for s in self.scenes()]
            if method == "activeScene":
                return self.scene_model(self.scene(self.collections[self.collection]["active"]))
            if method == "activeSceneId":
                return self.collections[self.collection]["active"]
            if method == "makeSceneActive":
                self.switch_scene(self.scene(args[0] if args else ""))
                return True
        elif resource == "StreamingService":
            if method == "getModel":
                return self.model()
            if method == "toggleStreaming":
                self.toggle_streaming()
                return None
            if method == "toggleRecording":
                self.toggle_recording()
                return None
            if method == "startReplayBuffer":
                if self.replay == "offline":
                    self.set_replay("running")
                return None
            if method == "stopReplayBuffer":
                if self.replay == "running":
                    self.set_replay("stopping")
                    self.later(STEP, self.set_replay, "offline")
                return None
            if method == "saveReplay":
                if self.replay != "running":
                    raise RpcError(-32000, "The replay buffer is not running")
                self.set_replay("saving")
                self.later(STEP, self.set_replay, "running")
                return None
        elif resource == "AudioService":
            if method == "getSources":
                return [{"_type": "HELPER", "resourceId": 'AudioSource["%s"]' % sid, "id": sid, "sourceId": sid,
                         "name": a["name"], "muted": a["muted"]} for sid, a in self.audio.items()]
        elif resource == "SceneCollectionsService":
            if method == "collections":
                return [{"id": cid, "name": c["name"]} for cid, c in self.collections.items()]
            if method == "activeCollection":
                return {"id": self.collection, "name": self.collections[self.collection]["name"]}
            if method == "load":
                self.load_collection(args[0] if args else "")
                return None
        elif resource == "TransitionsService":
            if method in ("enableStudioMode", "disableStudioMode"):
                self.studio = method == "enableStudioMode"
                say("   (studio mode %s)" % ("on" if self.studio else "off"))
                return None
            if method == "executeStudioModeTransition":
                if not self.studio:
                    raise RpcError(-32000, "Studio mode is not enabled")
                say("   (studio mode transition)")
                return None
        elif service == "SceneItem" and len(rargs) >= 2:
            scene = self.scene(rargs[0])
            it = next((i for i in scene["items"] if i["id"] == rargs[1]), None)
            if it is None:
                raise RpcError(-32602, "Scene item %s not found" % rargs[1])
            if method == "setVisibility":
                self.set_visible(scene, it, bool(args[0]) if args else True)
                return None
            if method == "getModel":
                return self.item_model(scene, it)
        elif service == "AudioSource" and rargs:
            a = self.audio.get(rargs[0])
            if a is None:
                raise RpcError(-32602, "Audio source %s not found" % rargs[0])
            if method == "setMuted":
                a["muted"] = bool(args[0]) if args else True
                say("   (%s %s)" % (a["name"], "muted" if a["muted"] else "unmuted"))
                return None
        raise RpcError(-32601, "Method not found: %s on %s" % (method, resource))

    def serve(self, conn, addr):
        subs = set()
        entry = [conn, subs, threading.Lock()]
        with self.lock:
            self.clients.append(entry)
        say("program connected from %s:%d" % addr[:2])
        buf = b""
        try:
            while True:
                data = conn.recv(65536)
                if not data:
                    break
                buf += data
                while b"\n" in buf:
                    line, buf = buf.split(b"\n", 1)
                    line = line.strip()
                    if line:
                        self.handle_line(entry, line.decode("utf-8", "replace"))
        except OSError as e:
            say("connection error: %s" % e)
        finally:
            with self.lock:
                if entry in self.clients:
                    self.clients.remove(entry)
            conn.close()
            say("program disconnected")

    def handle_line(self, entry, line):
        conn, subs, lock = entry
        try:
            req = json.loads(line)
        except ValueError:
            reply = {"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}}
        else:
            params = req.get("params") or {}
            method, resource, args = req.get("method", ""), params.get("resource", ""), params.get("args") or []
            with self.lock:
                self.deferred = []
                if not (resource in SUBSCRIBABLE and method in SUBSCRIBABLE[resource]):
                    say("<- %s %s %s" % (resource, method, short(args)))
                try:
                    result = self.call(method, resource, args, subs)
                    reply = {"jsonrpc": "2.0", "id": req.get("id"), "result": result}
                except (RpcError, TypeError, IndexError) as e:
                    reply = {"jsonrpc": "2.0", "id": req.get("id"),
                             "error": {"code": getattr(e, "code", -32602), "message": str(e)}}
                    say("   => error %s" % e)
                # the answer goes before the events the call started
                events, self.deferred = self.deferred, None
                with lock:
                    conn.sendall((json.dumps(reply) + "\n").encode("utf-8"))
                for e in events:
                    self.emit(*e)
            return
        with lock:
            conn.sendall((json.dumps(reply) + "\n").encode("utf-8"))

    # ---- stdin ----

    def command(self, line):
        words = shlex.split(line)
        if not words:
            return
        cmd, args = words[0].lower(), words[1:]
        with self.lock:
            try:
                if cmd == "scene" and len(args) == 1:
                    self.switch_scene(self.scene_by_name(args[0]))
                elif cmd in ("show", "hide") and len(args) == 2:
                    scene = self.scene_by_name(args[0])
                    it = next((i for i in scene["items"] if i["name"].lower() == args[1].lower()), None)
                    if it is None:
                        raise RpcError(0, "no item %s in %s" % (args[1], args[0]))
                    self.set_visible(scene, it, cmd == "show")
                elif cmd == "stream" and not args:
                    self.toggle_streaming()
                elif cmd == "record" and not args:
                    self.toggle_recording()
                elif cmd == "collection" and len(args) == 1:
                    cid = next((c for c, v in self.collections.items() if v["name"].lower() == args[0].lower()), None)
                    if cid is None:
                        raise RpcError(0, "no collection " + args[0])
                    self.load_collection(cid)
                elif cmd == "state":
                    self.print_state()
                elif cmd in ("help", "?"):
                    say(HELP)
                else:
                    say("? " + line + "  (type help)")
            except RpcError as e:
                say("! %s" % e)

    def print_state(self):
        c = self.collections[self.collection]
        say("collection %s; streaming %s, recording %s, replay buffer %s, studio mode %s" % (
            c["name"], self.streaming, self.recording, self.replay, "on" if self.studio else "off"))
        for s in c["scenes"]:
            say("  %sscene %s [%s]: %s" % ("* " if s["id"] == c["active"] else "", s["name"], s["id"],
                                          ", ".join("%s [%s]%s" % (i["name"], i["id"], "" if i["visible"] else " (hidden)") for i in s["items"])))
        say("  audio: " + ", ".join("%s%s" % (a["name"], " (muted)" if a["muted"] else "") for a in self.audio.values()))
        say("  %d connection(s), subscribed to %d event(s)" % (len(self.clients), sum(len(c[1]) for c in self.clients)))


def main():
    ap = argparse.ArgumentParser(description="Streamlabs Desktop remote-control API stand-in")
    ap.add_argument("--host", default="127.0.0.1", help="address to listen on (the program connects to 127.0.0.1)")
    ap.add_argument("--port", type=int, default=28194, help="port (the program uses 28194)")
    args = ap.parse_args()
    sl = Streamlabs()
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((args.host, args.port))
    srv.listen(8)

    def accept():
        while True:
            conn, addr = srv.accept()
            threading.Thread(target=sl.serve, args=(conn, addr), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
    say("Streamlabs stand-in listening on %s:%d. Type help for commands." % (args.host, args.port))
    try:
        for line in sys.stdin:
            if line.strip().lower() in ("quit", "exit"):
                return
            sl.command(line.strip())
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
