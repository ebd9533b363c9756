#!/usr/bin/env python3
"""Stand-in for a Hue bridge: the bridge's local REST API (v1, plain HTTP) as the program's
app.hue code calls it (PhilipsHueConnectingStage pairing, BridgeManager, app.hue.action.*).

    python3 stubs/hue.py PORT

Serves http://127.0.0.1:PORT/api. The program finds it through the setting
hueBridgeOverride=127.0.0.1:PORT in config.properties. Pairing (POST /api) is refused with error
101 until the link button is pressed: type "link" on stdin (the press holds for 30 s, as on a
bridge). Other stdin lines: "show" prints the lights, "light ID key=value ..." changes a light
as its own switch would (e.g. "light 1 on=false bri=40"), "quit".

Lights, rooms, zones and scenes live in memory; every state change a PUT sends is applied to the
lights it names (a group action to each of the group's lights, a scene recall sets the scene's
light states) and printed.
"""
import json
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
USERS = set()
LINK_PRESSED_UNTIL = [0.0]

LIGHTS = {
    "1": {"name": "Desk lamp", "type": "Extended color light",
          "state": {"on": False, "bri": 254, "hue": 8417, "sat": 140, "ct": 366, "xy": [0.4573, 0.41],
                    "effect": "none", "alert": "none", "colormode": "ct", "reachable": True}},
    "2": {"name": "Ceiling", "type": "Extended color light",
          "state": {"on": True, "bri": 180, "hue": 41000, "sat": 200, "ct": 250, "xy": [0.3, 0.3],
                    "effect": "none", "alert": "none", "colormode": "hs", "reachable": True}},
    "3": {"name": "Hall strip", "type": "Color temperature light",
          "state": {"on": True, "bri": 100, "ct": 300, "alert": "none", "colormode": "ct", "reachable": True}},
}
GROUPS = {
    "1": {"name": "Office", "type": "Room", "lights": ["1", "2"]},
    "2": {"name": "Hallway", "type": "Room", "lights": ["3"]},
    "3": {"name": "Work zone", "type": "Zone", "lights": ["1"]},
}
SCENES = {
    "r3lAx0": {"name": "Relax", "group": "1", "type": "GroupScene",
               "lightstates": {"1": {"on": True, "bri": 144, "ct": 447}, "2": {"on": True, "bri": 144, "ct": 447}}},
    "c0nc3n": {"name": "Concentrate", "group": "1", "type": "GroupScene",
               "lightstates": {"1": {"on": True, "bri": 254, "ct": 233}, "2": {"on": True, "bri": 254, "ct": 233}}},
    "n1ghtL": {"name": "Nightlight", "group": "2", "type": "GroupScene",
               "lightstates": {"3": {"on": True, "bri": 1, "ct": 500}}},
}

LIMITS = {"bri": (1, 254), "sat": (0, 254), "ct": (153, 500)}


def log(text):
    print(text + "\n", end="", flush=True)


def clamp(key, value):
    if key == "hue":
        return int(value) % 65536
    low, high = LIMITS[key]
    return max(low, min(high, int(value)))


def apply_light(light_id, body, address):
    """Applies one state body to a light the way a bridge does; returns the success entries."""
    state = LIGHTS[light_id]["state"]
    results = []
    for key, value in body.items():
        if key == "transitiontime":
            results.append({"success": {address + "/transitiontime": value}})
            continue
        if key.endswith("_inc"):
            base = key[:-4]
            if base not in state:
                results.append(error(6, address + "/" + key, "parameter, " + key + ", not available"))
                continue
            state[base] = clamp(base, state[base] + int(value))
            value = state[base]
            key = base
        elif key in LIMITS or key == "hue":
            if key not in state:
                results.append(error(6, address + "/" + key, "parameter, " + key + ", not available"))
                continue
            state[key] = clamp(key, value)
            value = state[key]
        elif key in ("on", "effect", "alert", "xy"):
            if key not in state:
                results.append(error(6, address + "/" + key, "parameter, " + key + ", not available"))
                continue
            state[key] = value
        else:
            results.append(error(6, address + "/" + key, "parameter, " + key + ", not available"))
            continue
        if key in ("hue", "sat"):
            state["colormode"] = "hs"
        elif key in ("ct", "xy"):
            state["colormode"] = key
        results.append({"success": {address + "/" + key: value}})
    return results


def error(kind, address, description):
    return {"error": {"type": kind, "address": address, "description": description}}


def light_line(light_id):
    light = LIGHTS[light_id]
    return "light %s (%s): %s" % (light_id, light["name"], json.dumps(light["state"], sort_keys=True))


class Bridge(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8") if length else ""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return None

    def route(self):
        """Splits /api/<user>/<rest...>; returns (user, parts) or None for an unknown user."""
        parts = [p for p in self.path.split("?")[0].split("/") if p]
        if not parts or parts[0] != "api":
            return None, None
        if len(parts) == 1:
            return "", []
        return parts[1], parts[2:]

    def do_POST(self):
        user, parts = self.route()
        body = self.body()
        if user != "" or parts != []:
            return self.reply([error(3, self.path, "resource, " + self.path + ", not available")])
        if not isinstance(body, dict) or "devicetype" not in body:
            return self.reply([error(2, "/", "body contains invalid json")])
        with LOCK:
            if time.time() > LINK_PRESSED_UNTIL[0]:
                log("pairing refused for %s: link button not pressed" % body["devicetype"])
                return self.reply([error(101, "", "link button not pressed")])
            name = secrets.token_hex(20)
            USERS.add(name)
        log("paired %s as user %s" % (body["devicetype"], name))
        self.reply([{"success": {"username": name}}])

    def do_GET(self):
        user, parts = self.route()
        if user is None or user == "":
            return self.reply([error(3, self.path, "resource, " + self.path + ", not available")])
        if user not in USERS:
            return self.reply([error(1, "/", "unauthorized user")])
        with LOCK:
            if parts == ["lights"]:
                return self.reply(LIGHTS)
            if len(parts) == 2 and parts[0] == "lights" and parts[1] in LIGHTS:
                return self.reply(LIGHTS[parts[1]])
            if parts == ["groups"]:
                return self.reply({gid: group_view(gid) for gid in GROUPS})
            if len(parts) == 2 and parts[0] == "groups" and (parts[1] in GROUPS or parts[1] == "0"):
                return self.reply(group_view(parts[1]))
            if parts == ["scenes"]:
                return self.reply({sid: {k: v for k, v in s.items() if k != "lightstates"} for sid, s in SCENES.items()})
            if len(parts) == 2 and parts[0] == "scenes" and parts[1] in SCENES:
                return self.reply(SCENES[parts[1]])
        self.reply([error(3, "/" + "/".join(parts), "resource, /" + "/".join(parts) + ", not available")])

    def do_PUT(self):
        user, parts = self.route()
        if user is None or user == "":
            return self.reply([error(3, self.path, "resource, " + self.path + ", not available")])
        if user not in USERS:
            return self.reply([error(1, "/", "unauthorized user")])
        body = self.body()
        if not isinstance(body, dict):
            return self.reply([error(2, "/", "body contains invalid json")])
        address = "/" + "/".join(parts)
        with LOCK:
            if len(parts) == 3 and parts[0] == "lights" and parts[1] in LIGHTS and parts[2] == "state":
                results = apply_light(parts[1], body, address)
                log("PUT %s %s -> %s" % (address, json.dumps(body), light_line(parts[1])))
                return self.reply(results)
            if len(parts) == 3 and parts[0] == "groups" and parts[2] == "action" and (parts[1] in GROUPS or parts[1] == "0"):
                members = GROUPS[parts[1]]["lights"] if parts[1] in GROUPS else list(LIGHTS)
                sent = body
                results = []
                if "scene" in body:
                    scene = SCENES.get(body["scene"])
                    if scene is None:
                        return self.reply([error(7, address + "/scene", "invalid value, " + str(body["scene"]) + ", for parameter, scene")])
                    for light_id, lightstate in scene["lightstates"].items():
                        apply_light(light_id, lightstate, "/lights/" + light_id + "/state")
                    results.append({"success": {address + "/scene": body["scene"]}})
                    body = {k: v for k, v in body.items() if k != "scene"}
                for light_id in members:
                    entries = apply_light(light_id, body, address)
                    if light_id == members[0]:
                        results += entries
                log("PUT %s %s" % (address, json.dumps(sent)))
                for light_id in members:
                    log("  " + light_line(light_id))
                return self.reply(results)
        self.reply([error(3, address, "resource, " + address + ", not available")])


def group_view(gid):
    members = GROUPS[gid]["lights"] if gid in GROUPS else list(LIGHTS)
    states = [LIGHTS[l]["state"] for l in members]
    view = dict(GROUPS[gid]) if gid in GROUPS else {"name": "Group 0", "type": "LightGroup", "lights": members}
    view["state"] = {"all_on": all(s["on"] for s in states), "any_on": any(s["on"] for s in states)}
    view["action"] = dict(states[0]) if states else {}
    return view


def console():
    for line in sys.stdin:
        words = line.split()
        if not words:
            continue
        with LOCK:
            if words[0] == "link":
                LINK_PRESSED_UNTIL[0] = time.time() + 30
                log("link button pressed (30 s)")
            elif words[0] == "show":
                for light_id in LIGHTS:
                    log(light_line(light_id))
            elif words[0] == "light" and len(words) > 2 and words[1] in LIGHTS:
                change = {}
                for pair in words[2:]:
                    key, _, value = pair.partition("=")
                    change[key] = json.loads(value) if re.match(r"^(true|false|-?\d+)$", value) else value
                apply_light(words[1], change, "/lights/" + words[1] + "/state")
                log(light_line(words[1]))
            elif words[0] == "quit":
                server.shutdown()
                return
            else:
                log("commands: link | show | light ID key=value ... | quit")


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit("usage: hue.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Bridge)
    log("Hue bridge stand-in on http://127.0.0.1:%d/api (type 'link' to press the link button)" % server.server_port)
    threading.Thread(target=console, daemon=True).start()
    server.serve_forever()
