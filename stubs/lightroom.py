#!/usr/bin/env python3
"""Stand-in for the Lightroom side of the program's Lightroom link (app.lightroom.LightroomConnection):
the plug-in inside Lightroom that listens on this machine's TCP ports 14157 and 14158.

    python3 stubs/lightroom.py

The program connects to both: it writes its lines to 14157 (TPPING, TPPING2, and the commands of
the Lightroom actions: SM|module, IA<adjustment>|value, RA|, RAA|, RAT|, PAK|, PRK|, SDT|, ...)
and reads lines from 14158 (TPPONG, TPPONG2, MOD|, E_CAT|, E_PI|{json}, IAc|adjustment|value).
Both sides must be up and a line must come back within 10 s, or the program drops the link.

Lightroom's state (module, catalog, photo info, develop adjustments) lives here. Every line the
program sends is printed and changes that state; a change Lightroom would report goes back to
the program (a module switch as MOD|, an adjustment as IAc|, a keyword as E_PI|). On connecting,
the current module, catalog and photo are reported. Typed on stdin:
    module develop            switch the module (library, develop, map, book, slideshow, print, web)
    catalog /photos/my.lrcat  open another catalog
    photo key=value ...       select another photo, e.g. photo path=/p/b.jpg width=4000 rating=3
    adjust Exposure 1.5       move a develop slider
    show | quit
"""
import json
import socket
import sys
import threading

LOCK = threading.Lock()
TO_APP = [None]          # the socket on 14158 the program reads from
STATE = {
    "module": "library",
    "catalog": "/home/user/Pictures/Lightroom/Lightroom Catalog.lrcat",
    "photo": {"path": "/home/user/Pictures/2024/IMG_0001.CR3", "width": 6000, "height": 4000,
              "rating": 0, "aspectRatio": 1.5, "shutterSpeed": 0.004, "aperture": 5.6,
              "isoSpeedRating": 200, "focalLength": 35.0, "fileFormat": "RAW",
              "dateTimeOriginal": "2024-05-01T10:12:00", "isVirtualCopy": False},
    "keywords": ["holiday"],
    "develop": {},
    "tool": "loupe",
    "copied": None,
}
NUMBER_FIELDS = {"width": int, "height": int, "rating": int, "isoSpeedRating": int, "aspectRatio": float,
                 "shutterSpeed": float, "aperture": float, "focalLength": float, "altitude": float,
                 "latitude": float, "longitude": float}


def log(text):
    print(text + "\n", end="", flush=True)


def to_app(line):
    """Sends one line to the program on its reading socket."""
    sock = TO_APP[0]
    if sock is None:
        log("(program not connected on 14158) " + line)
        return
    try:
        sock.sendall((line + "\n").encode("utf-8"))
        if not line.startswith("TPPONG"):
            log("-> " + line)
    except OSError as ex:
        log("could not send to the program: %s" % ex)
        TO_APP[0] = None


def photo_line():
    info = dict(STATE["photo"])
    # the program drops the last character of the keywords text, so a separator ends it
    info["keywords"] = "".join(k + "," for k in STATE["keywords"])
    return "E_PI|" + json.dumps(info)


def number(text):
    value = float(text)
    return int(value) if value.is_integer() else value


def set_adjustment(name, value):
    STATE["develop"][name] = value
    to_app("IAc|%s|%s" % (name, value))


def handle(line):
    """One line from the program."""
    if line in ("TPPING", "TPPING2"):
        with LOCK:
            return to_app(line.replace("PING", "PONG"))
    log("<- " + line)
    command, _, arg = line.partition("|")
    with LOCK:
        if command == "SM":
            STATE["module"] = arg
            to_app("MOD|" + arg)
        elif command.startswith("IA") and arg:
            set_adjustment(command[2:], number(arg))
        elif command == "RA":
            set_adjustment(arg, 0)
        elif command == "RAA":
            for name in list(STATE["develop"]):
                set_adjustment(name, 0)
        elif command == "RAT":
            for name in [n for n in STATE["develop"] if n.startswith("Perspective")]:
                set_adjustment(name, 0)
        elif command == "PCS":
            STATE["copied"] = dict(STATE["develop"])
            log("   develop settings copied")
        elif command == "PPS":
            for name, value in (STATE["copied"] or {}).items():
                set_adjustment(name, value)
        elif command == "PAK":
            if arg not in STATE["keywords"]:
                STATE["keywords"].append(arg)
            to_app(photo_line())
        elif command == "PRK":
            if arg in STATE["keywords"]:
                STATE["keywords"].remove(arg)
            to_app(photo_line())
        elif command == "SDT":
            STATE["tool"] = arg
            log("   develop tool: " + arg)
        else:
            log("   (%s kept as a view command: %s)" % (command, arg or "-"))


def serve(port, on_connect):
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", port))
    server.listen(1)
    while True:
        conn, _ = server.accept()
        log("program connected on %d" % port)
        threading.Thread(target=on_connect, args=(conn,), daemon=True).start()


def reads_from_app(conn):
    """Port 14157: the program writes here."""
    with conn, conn.makefile("r", encoding="utf-8") as lines:
        for line in lines:
            handle(line.rstrip("\r\n"))
    log("program closed 14157")


def writes_to_app(conn):
    """Port 14158: the program reads here; report the current state once connected."""
    with LOCK:
        TO_APP[0] = conn
        to_app("MOD|" + STATE["module"])
        to_app("E_CAT|" + STATE["catalog"])
        to_app(photo_line())
    try:
        while conn.recv(1024):
            pass
    except OSError:
        pass
    with LOCK:
        if TO_APP[0] is conn:
            TO_APP[0] = None
    log("program closed 14158")


def console():
    for raw in sys.stdin:
        words = raw.split()
        if not words:
            continue
        with LOCK:
            if words[0] == "module" and len(words) == 2:
                STATE["module"] = words[1]
                to_app("MOD|" + words[1])
            elif words[0] == "catalog" and len(words) > 1:
                STATE["catalog"] = raw.strip()[len("catalog"):].strip()
                to_app("E_CAT|" + STATE["catalog"])
            elif words[0] == "photo" and len(words) > 1:
                for pair in words[1:]:
                    key, _, value = pair.partition("=")
                    if key == "keywords":
                        STATE["keywords"] = [k for k in value.split(",") if k]
                    elif key in NUMBER_FIELDS:
                        STATE["photo"][key] = NUMBER_FIELDS[key](value)
                    elif key == "isVirtualCopy":
                        STATE["photo"][key] = value == "true"
                    else:
                        STATE["photo"][key] = value
                STATE["develop"] = {}
                to_app(photo_line())
            elif words[0] == "adjust" and len(words) == 3:
                set_adjustment(words[1], number(words[2]))
            elif words[0] == "show":
                log(json.dumps(STATE, indent=1))
            elif words[0] == "quit":
                sys.exit(0)
            else:
                log("commands: module NAME | catalog PATH | photo key=value ... | adjust NAME VALUE | show | quit")
    threading.Event().wait()  # stdin closed: keep serving


if __name__ == "__main__":
    for port, job in ((14157, reads_from_app), (14158, writes_to_app)):
        threading.Thread(target=serve, args=(port, job), daemon=True).start()
    log("Lightroom stand-in listening on 127.0.0.1:14157 (program writes) and :14158 (program reads)")
    console()
