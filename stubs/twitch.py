#!/usr/bin/env python3
"""Stand-in for Twitch: the Helix API (api.twitch.tv), chat over websocket (irc-ws.chat.twitch.tv),
EventSub over websocket (eventsub.wss.twitch.tv/ws) and PubSub (pubsub-edge.twitch.tv), as the
program's Twitch integration calls them.

One TLS server on this machine (port 443, the port of every Twitch address in the code) tells the
services apart by the Host header. Map those host names to this machine with a hosts entry and
hand the JVM a trust store with this stand-in's certificate (both made by twitch-cert.sh beside
this file); the README says how. It keeps its own state: one broadcaster whose OAuth token it
prints at start (paste it in the program's Twitch settings as access token and chat token),
viewers, followers, subscribers, bans, moderators, VIPs, chat settings, channel points rewards,
channel info, live state, a pending raid, chatters, and the EventSub subscriptions each websocket
session made. The Helix calls the program makes read and change that state; changes Twitch would
announce go out as EventSub notifications to the sessions subscribed to them.

Commands on stdin make things happen on the Twitch side (a follow, a raid, a reward redemption, a
chat line, going live, ...): see HELP. Every call, chat line and notification is printed. Python 3
standard library only; the websocket framing is written out here.
"""

import argparse
import base64
import datetime
import hashlib
import json
import os
import secrets
import select
import shlex
import socket
import ssl
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOSTS = ("api.twitch.tv", "id.twitch.tv", "irc-ws.chat.twitch.tv", "eventsub.wss.twitch.tv",
         "pubsub-edge.twitch.tv")
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

# EventSub subscription types the stand-in knows, with their version.
EVENTSUB_TYPES = {
    "channel.update": "2", "channel.follow": "2", "channel.hype_train.begin": "1",
    "channel.hype_train.progress": "1", "channel.hype_train.end": "1", "channel.goal.begin": "1",
    "channel.goal.progress": "1", "channel.goal.end": "1", "channel.charity_campaign.start": "1",
    "channel.charity_campaign.progress": "1", "channel.charity_campaign.stop": "1",
    "channel.charity_campaign.donate": "1", "channel.prediction.begin": "1",
    "channel.prediction.progress": "1", "channel.prediction.lock": "1", "channel.prediction.end": "1",
    "channel.poll.begin": "1", "channel.poll.progress": "1", "channel.poll.end": "1",
    "channel.unban": "1", "channel.ban": "1", "channel.cheer": "1", "channel.raid": "1",
    "channel.ad_break.begin": "1", "channel.shoutout.receive": "1", "channel.subscription.end": "1",
    "channel.chat_settings.update": "1", "channel.channel_points_custom_reward_redemption.add": "1",
    "channel.shoutout.create": "1", "stream.online": "1", "stream.offline": "1",
    "channel.channel_points_custom_reward.remove": "1", "channel.channel_points_custom_reward.update": "1",
    "channel.channel_points_custom_reward.add": "1",
}
# condition keys that name whose channel a subscription is about
CHANNEL_KEYS = ("broadcaster_user_id", "to_broadcaster_user_id", "from_broadcaster_user_id")

HELP = """commands (LOGIN is a viewer's login; unknown logins become new viewers):
  live [VIEWERS]            go live (stream.online); 'offline' ends the stream (stream.offline)
  follow LOGIN              LOGIN follows the channel (channel.follow)
  raid LOGIN [VIEWERS]      LOGIN raids the channel (channel.raid)
  redeem REWARD LOGIN [TEXT]  LOGIN redeems the reward titled REWARD (quote titles with spaces)
  reward COST TITLE         make a reward on the website (the program cannot manage it)
  cheer LOGIN BITS [TEXT]   LOGIN cheers (channel.cheer)
  sub LOGIN / unsub LOGIN   LOGIN subscribes / the subscription ends (channel.subscription.end)
  say LOGIN TEXT            LOGIN writes TEXT in the broadcaster's chat
  whisper LOGIN TEXT        LOGIN whispers to the broadcaster (PubSub)
  user LOGIN                add a viewer
  event TYPE JSON           send any EventSub notification; the broadcaster fields are filled in
  state                     print the state
  help"""


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


class HelixError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def require(cond, status, message):
    if not cond:
        raise HelixError(status, message)


# --------------------------------------------------------------------------------------------
# websocket framing (RFC 6455, server side)


class WebSocket:
    def __init__(self, sock):
        self.sock = sock
        self.lock = threading.Lock()
        self.buf = bytearray()
        self.closed = False

    def _fill(self):
        """Reads more bytes; False on end of stream."""
        while True:
            if self.sock.pending() == 0:
                r, _, _ = select.select([self.sock], [], [], 0.5)
                if not r:
                    if self.closed:
                        return False
                    continue
            with self.lock:
                try:
                    data = self.sock.recv(65536)
                except (OSError, ssl.SSLError):
                    return False
            if not data:
                return False
            self.buf += data
            return True

    def _take(self, n):
        while len(self.buf) < n:
            if not self._fill():
                return None
        out = bytes(self.buf[:n])
        del self.buf[:n]
        return out

    def _frame(self):
        head = self._take(2)
        if head is None:
            return None
        fin, opcode = head[0] & 0x80, head[0] & 0x0F
        masked, length = head[1] & 0x80, head[1] & 0x7F
        if length == 126:
            ext = self._take(2)
            length = None if ext is None else int.from_bytes(ext, "big")
        elif length == 127:
            ext = self._take(8)
            length = None if ext is None else int.from_bytes(ext, "big")
        if length is None:
            return None
        mask = self._take(4) if masked else b"\0\0\0\0"
        payload = self._take(length)
        if mask is None or payload is None:
            return None
        payload = bytes(b ^ mask[i % 4] for i, b in enumerate(payload))
        return bool(fin), opcode, payload

    def receive(self):
        """Next text message, or None when the connection closed."""
        parts, first = [], None
        while True:
            frame = self._frame()
            if frame is None:
                self.closed = True
                return None
            fin, opcode, payload = frame
            if opcode == 0x8:
                self.close(int.from_bytes(payload[:2], "big") if len(payload) >= 2 else 1000)
                return None
            if opcode == 0x9:
                self._send(0xA, payload)
                continue
            if opcode == 0xA:
                continue
            if opcode != 0:
                first, parts = opcode, []
            parts.append(payload)
            if fin:
                data = b"".join(parts)
                if first == 0x1:
                    return data.decode("utf-8", "replace")
                parts = []

    def _send(self, opcode, payload):
        n = len(payload)
        if n < 126:
            head = bytes([0x80 | opcode, n])
        elif n < 65536:
            head = bytes([0x80 | opcode, 126]) + n.to_bytes(2, "big")
        else:
            head = bytes([0x80 | opcode, 127]) + n.to_bytes(8, "big")
        with self.lock:
            try:
                self.sock.sendall(head + payload)
                return True
            except (OSError, ssl.SSLError):
                self.closed = True
                return False

    def send(self, text):
        if self.closed:
            return False
        return self._send(0x1, text.encode("utf-8"))

    def close(self, code=1000, reason=""):
        if not self.closed:
            self._send(0x8, code.to_bytes(2, "big") + reason.encode("utf-8"))
        self.closed = True


# --------------------------------------------------------------------------------------------
# state


class Twitch:
    def __init__(self, args):
        self.args = args
        self.lock = threading.RLock()
        self.next_id = 41700001
        self.users = {}          # id -> {id, login, display_name, created_at}
        self.tokens = {}         # token -> user id
        self.channels = {}       # broadcaster id -> channel state
        self.games = {}          # id -> name
        for name in ("Just Chatting", "Software and Game Development", "Chess", "Retro", "Music"):
            self.games[str(500001 + len(self.games))] = name
        self.sessions = {}       # EventSub session id -> EventSubSession
        self.chat = []           # IrcConnection
        self.pubsub = []         # PubSubConnection
        self.polled = {}         # GET path -> last answer printed
        self.me = self.add_user(args.login)
        token = args.token or secrets.token_hex(15)
        self.tokens[token] = self.me["id"]
        self.token = token
        for login in args.viewer:
            self.add_user(login)

    # ---- users and channels ----

    def add_user(self, login):
        login = login.lower()
        with self.lock:
            user = self.user_by_login(login)
            if user:
                return user
            uid = str(self.next_id)
            self.next_id += 1
            user = {"id": uid, "login": login, "display_name": login[:1].upper() + login[1:],
                    "created_at": now_iso()}
            self.users[uid] = user
            return user

    def user_by_login(self, login):
        for user in self.users.values():
            if user["login"] == login.lower().lstrip("#"):
                return user
        return None

    def channel(self, bid):
        with self.lock:
            ch = self.channels.get(bid)
            if ch is None:
                ch = {"title": "", "game_id": "", "language": "en", "tags": [], "live": None,
                      "followers": {}, "subs": {}, "bans": {}, "mods": set(), "vips": set(),
                      "chat_settings": {"slow_mode": False, "slow_mode_wait_time": None,
                                        "follower_mode": False, "follower_mode_duration": None,
                                        "subscriber_mode": False, "emote_mode": False,
                                        "unique_chat_mode": False, "non_moderator_chat_delay": False,
                                        "non_moderator_chat_delay_duration": None},
                      "rewards": {}, "raid": None, "chatters": set(), "shield": None,
                      "history": []}
                self.channels[bid] = ch
            return ch

    def user_fields(self, user, prefix=""):
        return {prefix + "user_id": user["id"], prefix + "user_login": user["login"],
                prefix + "user_name": user["display_name"]}

    def broadcaster_fields(self, user, prefix="broadcaster_"):
        return self.user_fields(user, prefix)

    def is_mod(self, bid, uid):
        return uid == bid or uid in self.channel(bid)["mods"]

    # ---- EventSub ----

    def emit(self, sub_type, event):
        """Sends a notification to every session subscribed to this type for this channel."""
        sent = 0
        with self.lock:
            sessions = list(self.sessions.values())
        for session in sessions:
            for sub in list(session.subs):
                if sub["type"] != sub_type:
                    continue
                cond = sub["condition"]
                if any(k in cond and str(event.get(k)) != cond[k] for k in CHANNEL_KEYS):
                    continue
                msg = {"metadata": {"message_id": str(uuid.uuid4()), "message_type": "notification",
                                    "message_timestamp": now_iso(), "subscription_type": sub_type,
                                    "subscription_version": sub["version"]},
                       "payload": {"subscription": sub, "event": event}}
                if session.send(msg):
                    sent += 1
        log("EVENTSUB", sub_type, "->", sent, "subscription(s)", json.dumps(event))
        return sent

    # ---- chat ----

    def chat_line(self, channel_login, line, exclude=None):
        for conn in list(self.chat):
            if conn is not exclude and channel_login in conn.joined:
                conn.send_line(line)

    def say(self, user, channel_user, text, exclude=None):
        bid = channel_user["id"]
        ch = self.channel(bid)
        if user["id"] in ch["bans"] and not self.ban_over(ch, user["id"]):
            log("CHAT refused,", user["login"], "is banned in #" + channel_user["login"])
            return False
        ch["chatters"].add(user["id"])
        ch["history"].append((user["login"], text))
        badges = []
        if user["id"] == bid:
            badges.append("broadcaster/1")
        if user["id"] in ch["mods"]:
            badges.append("moderator/1")
        if user["id"] in ch["vips"]:
            badges.append("vip/1")
        if user["id"] in ch["subs"]:
            badges.append("subscriber/0")
        tags = ("@badge-info=;badges=%s;color=;display-name=%s;emotes=;first-msg=0;flags=;id=%s;"
                "mod=%d;returning-chatter=0;room-id=%s;subscriber=%d;tmi-sent-ts=%d;turbo=0;"
                "user-id=%s;user-type=%s" % (
                    ",".join(badges), user["display_name"], uuid.uuid4(),
                    1 if user["id"] in ch["mods"] else 0, bid, 1 if user["id"] in ch["subs"] else 0,
                    int(time.time() * 1000), user["id"], "mod" if user["id"] in ch["mods"] else ""))
        line = ":%s!%s@%s.tmi.twitch.tv PRIVMSG #%s :%s" % (
            user["login"], user["login"], user["login"], channel_user["login"], text)
        log("CHAT #" + channel_user["login"], "<%s>" % user["login"], text)
        for conn in list(self.chat):
            if conn is not exclude and channel_user["login"] in conn.joined:
                conn.send_line((tags + " " + line) if conn.tags else line)
        return True

    def ban_over(self, ch, uid):
        ban = ch["bans"].get(uid)
        if ban and ban["end"] is not None and ban["end"] <= time.time():
            del ch["bans"][uid]
            return True
        return ban is None


# --------------------------------------------------------------------------------------------
# websocket services


class EventSubSession:
    def __init__(self, tw, ws):
        self.tw, self.ws = tw, ws
        self.id = base64.urlsafe_b64encode(os.urandom(18)).decode().rstrip("=")
        self.subs = []
        self.last_sent = time.time()
        self.send_lock = threading.Lock()

    def send(self, msg):
        with self.send_lock:
            ok = self.ws.send(json.dumps(msg))
            self.last_sent = time.time()
            return ok

    def run(self):
        keepalive = self.tw.args.keepalive
        with self.tw.lock:
            self.tw.sessions[self.id] = self
        log("EVENTSUB session", self.id, "opened")
        self.send({"metadata": {"message_id": str(uuid.uuid4()), "message_type": "session_welcome",
                                "message_timestamp": now_iso()},
                   "payload": {"session": {"id": self.id, "status": "connected",
                                           "connected_at": now_iso(),
                                           "keepalive_timeout_seconds": keepalive,
                                           "reconnect_url": None, "recovery_url": None}}})

        def keep_alive():
            while not self.ws.closed:
                time.sleep(1)
                if time.time() - self.last_sent >= keepalive - 1 and not self.ws.closed:
                    self.send({"metadata": {"message_id": str(uuid.uuid4()),
                                            "message_type": "session_keepalive",
                                            "message_timestamp": now_iso()}, "payload": {}})
        threading.Thread(target=keep_alive, daemon=True).start()
        while True:
            msg = self.ws.receive()
            if msg is None:
                break
            # clients may not send messages on an EventSub websocket
            log("EVENTSUB session", self.id, "sent a message; closing with 4001")
            self.ws.close(4001, "client sent inbound traffic")
            break
        with self.tw.lock:
            self.tw.sessions.pop(self.id, None)
        log("EVENTSUB session", self.id, "closed;", len(self.subs), "subscription(s) dropped")


class IrcConnection:
    def __init__(self, tw, ws):
        self.tw, self.ws = tw, ws
        self.password = None
        self.user = None
        self.joined = set()
        self.tags = False

    def send_line(self, line):
        self.ws.send(line + "\r\n")

    def run(self):
        tw = self.tw
        with tw.lock:
            tw.chat.append(self)
        try:
            while True:
                msg = self.ws.receive()
                if msg is None:
                    break
                for line in msg.replace("\r", "").split("\n"):
                    if line.strip() and not self.handle(line):
                        return
        finally:
            with tw.lock:
                if self in tw.chat:
                    tw.chat.remove(self)
                for login in self.joined:
                    owner = tw.user_by_login(login)
                    if owner and self.user and not any(
                            c.user is self.user and login in c.joined for c in tw.chat):
                        tw.channel(owner["id"])["chatters"].discard(self.user["id"])
            self.ws.close()

    def handle(self, line):
        tw = self.tw
        cmd, _, rest = line.partition(" ")
        cmd = cmd.upper()
        if cmd == "PASS":
            self.password = rest.strip()
        elif cmd == "NICK":
            nick = rest.strip().lower()
            token = (self.password or "")[len("oauth:"):] if (self.password or "").startswith("oauth:") else ""
            uid = tw.tokens.get(token)
            if uid is None or tw.users[uid]["login"] != nick:
                log("CHAT login failed for", nick or "-")
                self.send_line(":tmi.twitch.tv NOTICE * :Login authentication failed")
                self.ws.close()
                return False
            self.user = tw.users[uid]
            log("CHAT", nick, "logged in")
            for code, text in (("001", "Welcome, GLHF!"), ("002", "Your host is tmi.twitch.tv"),
                               ("003", "This server is a stand-in"), ("004", "-"), ("375", "-"),
                               ("372", "You are in the stand-in's chat."), ("376", ">")):
                self.send_line(":tmi.twitch.tv %s %s :%s" % (code, nick, text))
        elif self.user is None:
            self.send_line(":tmi.twitch.tv NOTICE * :Improperly formatted auth")
            self.ws.close()
            return False
        elif cmd == "PING":
            self.send_line(":tmi.twitch.tv PONG tmi.twitch.tv %s" % (rest or ":tmi.twitch.tv"))
        elif cmd == "CAP":
            caps = rest.partition(":")[2]
            self.tags = self.tags or "twitch.tv/tags" in caps
            self.send_line(":tmi.twitch.tv CAP * ACK :%s" % caps)
        elif cmd == "JOIN":
            nick = self.user["login"]
            for name in rest.strip().split(","):
                login = name.strip().lstrip("#").lower()
                owner = tw.user_by_login(login)
                if owner is None:
                    self.send_line(":tmi.twitch.tv NOTICE #%s :msg_channel_suspended" % login)
                    continue
                self.joined.add(login)
                tw.channel(owner["id"])["chatters"].add(self.user["id"])
                log("CHAT", nick, "joined #" + login)
                self.send_line(":%s!%s@%s.tmi.twitch.tv JOIN #%s" % (nick, nick, nick, login))
                self.send_line(":%s.tmi.twitch.tv 353 %s = #%s :%s" % (nick, nick, login, nick))
                self.send_line(":%s.tmi.twitch.tv 366 %s #%s :End of /NAMES list" % (nick, nick, login))
        elif cmd == "PART":
            login = rest.strip().lstrip("#").lower()
            self.joined.discard(login)
        elif cmd == "PRIVMSG":
            target, _, text = rest.partition(" :")
            owner = tw.user_by_login(target.strip())
            if owner is None:
                self.send_line(":tmi.twitch.tv NOTICE %s :msg_channel_suspended" % target.strip())
            else:
                tw.say(self.user, owner, text, exclude=self)
        else:
            log("CHAT", self.user["login"], "sent", line)
        return True


class PubSubConnection:
    def __init__(self, tw, ws):
        self.tw, self.ws = tw, ws
        self.topics = set()

    def run(self):
        tw = self.tw
        with tw.lock:
            tw.pubsub.append(self)
        try:
            while True:
                text = self.ws.receive()
                if text is None:
                    break
                try:
                    msg = json.loads(text)
                except ValueError:
                    self.ws.close(1003, "not json")
                    break
                kind = msg.get("type")
                if kind == "PING":
                    self.ws.send(json.dumps({"type": "PONG"}))
                elif kind in ("LISTEN", "UNLISTEN"):
                    data = msg.get("data") or {}
                    uid = tw.tokens.get(data.get("auth_token", ""))
                    topics = data.get("topics") or []
                    error = ""
                    if kind == "LISTEN":
                        if uid is None or any(t.rpartition(".")[2] != uid for t in topics):
                            error = "ERR_BADAUTH"
                        else:
                            self.topics.update(topics)
                    else:
                        self.topics.difference_update(topics)
                    log("PUBSUB", kind, ",".join(topics), "->", error or "ok")
                    self.ws.send(json.dumps({"type": "RESPONSE", "nonce": msg.get("nonce", ""),
                                             "error": error}))
                else:
                    self.ws.send(json.dumps({"type": "RESPONSE", "nonce": msg.get("nonce", ""),
                                             "error": "ERR_BADMESSAGE"}))
        finally:
            with tw.lock:
                if self in tw.pubsub:
                    tw.pubsub.remove(self)

    def publish(self, topic, message):
        if topic in self.topics:
            self.ws.send(json.dumps({"type": "MESSAGE",
                                     "data": {"topic": topic, "message": json.dumps(message)}}))
            return True
        return False


# --------------------------------------------------------------------------------------------
# Helix


class Helix:
    def __init__(self, tw):
        self.tw = tw

    def call(self, method, path, query, body, token):
        tw = self.tw
        uid = tw.tokens.get(token)
        if uid is None:
            raise HelixError(401, "Invalid OAuth token")
        me = tw.users[uid]
        route = path[len("/helix/"):].rstrip("/")
        handler = getattr(self, (method + "_" + route).lower().replace("/", "_"), None)
        if handler is None:
            raise HelixError(404, "Not Found")
        q = {k: v[0] for k, v in query.items()}
        with tw.lock:
            return handler(me, q, query, body)

    # -- helpers
    def _user(self, uid, status=400, what="user_id"):
        user = self.tw.users.get(uid or "")
        require(user is not None, status, "The %s is not valid." % what)
        return user

    def _own(self, me, bid, what="broadcaster_id"):
        require(bid == me["id"], 401, "The ID in %s must match the user ID found in the request's OAuth token." % what)
        return self.tw.channel(bid)

    def _mod(self, me, q, key="broadcaster_id"):
        bid = q.get(key, "")
        self._user(bid, 400, key)
        require(q.get("moderator_id", me["id"]) == me["id"], 401,
                "The ID in moderator_id must match the user ID found in the request's OAuth token.")
        require(self.tw.is_mod(bid, me["id"]), 403, "The user in moderator_id is not one of the broadcaster's moderators.")
        return self.tw.users[bid], self.tw.channel(bid)

    def _stream(self, owner):
        ch = self.tw.channel(owner["id"])
        live = ch["live"]
        return {"id": live["id"], "user_id": owner["id"], "user_login": owner["login"],
                "user_name": owner["display_name"], "game_id": ch["game_id"],
                "game_name": self.tw.games.get(ch["game_id"], ""), "type": "live",
                "title": ch["title"], "viewer_count": live["viewers"], "started_at": live["started_at"],
                "language": ch["language"], "thumbnail_url": "", "tag_ids": [], "tags": ch["tags"],
                "is_mature": False}

    def _reward(self, owner, r):
        return {"broadcaster_id": owner["id"], "broadcaster_login": owner["login"],
                "broadcaster_name": owner["display_name"], "id": r["id"], "title": r["title"],
                "prompt": r["prompt"], "cost": r["cost"], "image": None,
                "default_image": {"url_1x": "", "url_2x": "", "url_4x": ""},
                "background_color": r["background_color"], "is_enabled": r["is_enabled"],
                "is_user_input_required": r["is_user_input_required"],
                "max_per_stream_setting": {"is_enabled": r["is_max_per_stream_enabled"],
                                           "max_per_stream": r["max_per_stream"]},
                "max_per_user_per_stream_setting": {"is_enabled": r["is_max_per_user_per_stream_enabled"],
                                                    "max_per_user_per_stream": r["max_per_user_per_stream"]},
                "global_cooldown_setting": {"is_enabled": r["is_global_cooldown_enabled"],
                                            "global_cooldown_seconds": r["global_cooldown_seconds"]},
                "is_paused": r["is_paused"], "is_in_stock": True,
                "should_redemptions_skip_request_queue": False,
                "redemptions_redeemed_current_stream": None, "cooldown_expires_at": None}

    # -- users
    def get_users(self, me, q, query, body):
        ids, logins = query.get("id", []), [l.lower() for l in query.get("login", [])]
        if not ids and not logins:
            found = [me]
        else:
            found = [u for u in self.tw.users.values() if u["id"] in ids or u["login"] in logins]
        return 200, {"data": [dict(u, type="", broadcaster_type="", description="",
                                   profile_image_url="https://static-cdn.jtvnw.net/user-default-pictures-uv/%s-profile_image-300x300.png" % u["id"],
                                   offline_image_url="", view_count=0) for u in found]}

    # -- channels, games, streams
    def get_channels(self, me, q, query, body):
        out = []
        for bid in query.get("broadcaster_id", []):
            owner = self.tw.users.get(bid)
            if owner:
                ch = self.tw.channel(bid)
                out.append({"broadcaster_id": bid, "broadcaster_login": owner["login"],
                            "broadcaster_name": owner["display_name"],
                            "broadcaster_language": ch["language"], "game_id": ch["game_id"],
                            "game_name": self.tw.games.get(ch["game_id"], ""), "title": ch["title"],
                            "delay": 0, "tags": ch["tags"], "content_classification_labels": [],
                            "is_branded_content": False})
        return 200, {"data": out}

    def patch_channels(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        require(isinstance(body, dict) and body, 400, "The request body is missing.")
        if "game_id" in body:
            gid = str(body["game_id"])
            require(gid in ("", "0") or gid in self.tw.games, 400, "The game_id is not valid.")
            ch["game_id"] = "" if gid == "0" else gid
        if "title" in body:
            require(str(body["title"]).strip() != "", 400, "The title may not be empty.")
            ch["title"] = str(body["title"])
        if "broadcaster_language" in body:
            ch["language"] = str(body["broadcaster_language"])
        if "tags" in body:
            ch["tags"] = list(body["tags"])
        self.tw.emit("channel.update", dict(self.tw.broadcaster_fields(me), title=ch["title"],
                                            language=ch["language"], category_id=ch["game_id"],
                                            category_name=self.tw.games.get(ch["game_id"], ""),
                                            content_classification_labels=[]))
        return 204, None

    def get_games(self, me, q, query, body):
        names = [n.lower() for n in query.get("name", [])]
        ids = query.get("id", [])
        return 200, {"data": [{"id": gid, "name": name, "box_art_url": "", "igdb_id": ""}
                              for gid, name in self.tw.games.items()
                              if gid in ids or name.lower() in names]}

    def get_streams(self, me, q, query, body):
        out = []
        for uid in query.get("user_id", []):
            owner = self.tw.users.get(uid)
            if owner and self.tw.channel(uid)["live"]:
                out.append(self._stream(owner))
        return 200, {"data": out, "pagination": {}}

    def post_streams_markers(self, me, q, query, body):
        body = body or {}
        ch = self._own(me, str(body.get("user_id", "")), "user_id")
        require(ch["live"] is not None, 404, "The user is not streaming live.")
        marker = {"id": str(uuid.uuid4().int % 10**9), "created_at": now_iso(),
                  "description": str(body.get("description", ""))[:140],
                  "position_seconds": int(time.time() - ch["live"]["t0"])}
        ch["live"].setdefault("markers", []).append(marker)
        return 200, {"data": [marker]}

    def post_channels_commercial(self, me, q, query, body):
        body = body or {}
        ch = self._own(me, str(body.get("broadcaster_id", "")))
        require(ch["live"] is not None, 400, "To start a commercial, the broadcaster must be streaming live.")
        length = int(body.get("length", 0))
        require(1 <= length <= 180, 400, "The length must be from 1 to 180 seconds.")
        left = ch["live"].get("ad_until", 0) - time.time()
        require(left <= 0, 429, "The broadcaster may not run another commercial for %d seconds." % left)
        ch["live"]["ad_until"] = time.time() + length
        self.tw.emit("channel.ad_break.begin", dict(self.tw.broadcaster_fields(me),
                                                    **self.tw.user_fields(me, "requester_"),
                                                    duration_seconds=length, started_at=now_iso(),
                                                    is_automatic=False))
        return 200, {"data": [{"length": length, "message": "", "retry_after": length}]}

    def post_clips(self, me, q, query, body):
        require("broadcaster_id" in q, 400, 'Missing required parameter "broadcaster_id"')
        bid = q["broadcaster_id"]
        owner = self._user(bid, 400, "broadcaster_id")
        ch = self.tw.channel(bid)
        require(ch["live"] is not None, 404, "Clip could not be created: the broadcaster is not live.")
        clip = "Stand" + secrets.token_hex(6)
        ch["live"].setdefault("clips", []).append(clip)
        log("CLIP", clip, "of", owner["login"])
        return 202, {"data": [{"id": clip, "edit_url": "https://clips.twitch.tv/%s/edit" % clip}]}

    # -- followers and subscriptions
    def get_channels_followers(self, me, q, query, body):
        owner = self._user(q.get("broadcaster_id"), 400, "broadcaster_id")
        followers = self.tw.channel(owner["id"])["followers"]
        data = [dict(self.tw.user_fields(self.tw.users[uid]), followed_at=at)
                for uid, at in followers.items() if q.get("user_id") in (None, uid)]
        if not self.tw.is_mod(owner["id"], me["id"]):
            data = []
        return 200, {"total": len(followers), "data": data, "pagination": {}}

    def get_subscriptions(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        data = [dict(self.tw.broadcaster_fields(me), **self.tw.user_fields(self.tw.users[uid]),
                     gifter_id="", gifter_login="", gifter_name="", is_gift=False, plan_name="",
                     tier=tier) for uid, tier in ch["subs"].items()]
        return 200, {"data": data, "total": len(data), "points": len(data), "pagination": {}}

    # -- chat
    def get_chat_settings(self, me, q, query, body):
        owner = self._user(q.get("broadcaster_id"), 400, "broadcaster_id")
        s = self.tw.channel(owner["id"])["chat_settings"]
        return 200, {"data": [dict(s, broadcaster_id=owner["id"], moderator_id=me["id"])]}

    def patch_chat_settings(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        require(isinstance(body, dict), 400, "The request body is missing.")
        s = ch["chat_settings"]
        for key in ("slow_mode", "follower_mode", "subscriber_mode", "emote_mode", "unique_chat_mode",
                    "non_moderator_chat_delay"):
            if key in body:
                s[key] = bool(body[key])
        if "slow_mode_wait_time" in body:
            wait = int(body["slow_mode_wait_time"])
            require(3 <= wait <= 120, 400, "slow_mode_wait_time must be from 3 to 120.")
            s["slow_mode_wait_time"] = wait
        if "follower_mode_duration" in body:
            minutes = int(body["follower_mode_duration"])
            require(0 <= minutes <= 129600, 400, "follower_mode_duration must be from 0 to 129600.")
            s["follower_mode_duration"] = minutes
        s["slow_mode_wait_time"] = (s["slow_mode_wait_time"] or 30) if s["slow_mode"] else None
        s["follower_mode_duration"] = (s["follower_mode_duration"] or 0) if s["follower_mode"] else None
        self.tw.emit("channel.chat_settings.update", dict(
            self.tw.broadcaster_fields(owner), emote_mode=s["emote_mode"],
            follower_mode=s["follower_mode"], follower_mode_duration_minutes=s["follower_mode_duration"],
            slow_mode=s["slow_mode"], slow_mode_wait_time_seconds=s["slow_mode_wait_time"],
            subscriber_mode=s["subscriber_mode"], unique_chat_mode=s["unique_chat_mode"]))
        return 200, {"data": [dict(s, broadcaster_id=owner["id"], moderator_id=me["id"])]}

    def get_chat_chatters(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        first = int(q.get("first", "100"))
        require(1 <= first <= 1000, 400, "first must be from 1 to 1000.")
        ids = sorted(ch["chatters"])
        return 200, {"data": [self.tw.user_fields(self.tw.users[u]) for u in ids[:first]],
                     "pagination": {}, "total": len(ids)}

    def post_chat_announcements(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        msg = str((body or {}).get("message", ""))
        require(msg.strip() != "", 400, "The message field is required.")
        log("ANNOUNCEMENT #" + owner["login"], "(%s)" % (body or {}).get("color", "primary"), msg)
        self.tw.chat_line(owner["login"], "@msg-id=announcement;login=%s :tmi.twitch.tv USERNOTICE #%s :%s"
                          % (me["login"], owner["login"], msg))
        return 204, None

    def post_chat_shoutouts(self, me, q, query, body):
        owner, ch = self._mod(me, q, "from_broadcaster_id")
        to = self._user(q.get("to_broadcaster_id"), 400, "to_broadcaster_id")
        require(to["id"] != owner["id"], 400, "The broadcaster may not give itself a Shoutout.")
        require(ch["live"] is not None, 400, "The broadcaster is not streaming live.")
        self.tw.emit("channel.shoutout.create", dict(
            self.tw.broadcaster_fields(owner), **self.tw.broadcaster_fields(to, "to_broadcaster_"),
            **self.tw.user_fields(me, "moderator_"), viewer_count=ch["live"]["viewers"],
            started_at=now_iso(), cooldown_ends_at=now_iso(), target_cooldown_ends_at=now_iso()))
        return 204, None

    def post_whispers(self, me, q, query, body):
        require(q.get("from_user_id") == me["id"], 401, "The ID in from_user_id must match the user ID found in the request's OAuth token.")
        to = self._user(q.get("to_user_id"), 400, "to_user_id")
        require(to["id"] != me["id"], 400, "The user may not whisper themself.")
        msg = str((body or {}).get("message", ""))
        require(msg.strip() != "", 400, "The message field is required.")
        log("WHISPER", me["login"], "->", to["login"] + ":", msg)
        return 204, None

    # -- moderation
    def delete_moderation_chat(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        if q.get("message_id"):
            return 204, None
        ch["history"].clear()
        log("CHAT #" + owner["login"], "cleared by", me["login"])
        self.tw.chat_line(owner["login"], ":tmi.twitch.tv CLEARCHAT #%s" % owner["login"])
        return 204, None

    def post_moderation_bans(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        data = (body or {}).get("data")
        require(isinstance(data, dict), 400, "The data field is required.")
        user = self._user(str(data.get("user_id", "")))
        require(user["id"] != owner["id"], 400, "The user specified in the user_id field may not be banned.")
        duration = data.get("duration")
        self.tw.ban_over(ch, user["id"])
        if duration is None:
            require(user["id"] not in ch["bans"] or ch["bans"][user["id"]]["end"] is not None, 400,
                    "The user specified in the user_id field is already banned.")
        else:
            duration = int(duration)
            require(1 <= duration <= 1209600, 400, "duration must be from 1 to 1209600.")
        end = None if duration is None else time.time() + duration
        ch["bans"][user["id"]] = {"end": end, "reason": str(data.get("reason", ""))}
        ends_at = None if end is None else datetime.datetime.fromtimestamp(
            end, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
        self.tw.emit("channel.ban", dict(self.tw.user_fields(user), **self.tw.broadcaster_fields(owner),
                                         **self.tw.user_fields(me, "moderator_"),
                                         reason=str(data.get("reason", "")), banned_at=now_iso(),
                                         ends_at=ends_at, is_permanent=end is None))
        return 200, {"data": [{"broadcaster_id": owner["id"], "moderator_id": me["id"],
                               "user_id": user["id"], "created_at": now_iso(), "end_time": ends_at}]}

    def delete_moderation_bans(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        user = self._user(q.get("user_id"))
        self.tw.ban_over(ch, user["id"])
        require(user["id"] in ch["bans"], 400, "The user specified in the user_id field is not banned.")
        del ch["bans"][user["id"]]
        self.tw.emit("channel.unban", dict(self.tw.user_fields(user), **self.tw.broadcaster_fields(owner),
                                           **self.tw.user_fields(me, "moderator_")))
        return 204, None

    def put_moderation_shield_mode(self, me, q, query, body):
        owner, ch = self._mod(me, q)
        require(isinstance(body, dict) and "is_active" in body, 400, "The is_active field is required.")
        if body["is_active"]:
            ch["shield"] = now_iso()
        active = bool(body["is_active"])
        log("SHIELD MODE #" + owner["login"], "on" if active else "off")
        return 200, {"data": [{"is_active": active, "moderator_id": me["id"], "moderator_login": me["login"],
                               "moderator_name": me["display_name"], "last_activated_at": ch["shield"] or ""}]}

    def post_moderation_moderators(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        user = self._user(q.get("user_id"))
        require(user["id"] != me["id"], 400, "The broadcaster is already a moderator.")
        require(user["id"] not in ch["mods"], 400, "The user is already a moderator.")
        require(user["id"] not in ch["vips"], 422, "The user is a VIP. To make them a moderator, you must first remove them as a VIP.")
        ch["mods"].add(user["id"])
        log("MODERATOR added in #" + me["login"] + ":", user["login"])
        return 204, None

    def delete_moderation_moderators(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        user = self._user(q.get("user_id"))
        require(user["id"] in ch["mods"], 400, "The user is not a moderator.")
        ch["mods"].discard(user["id"])
        log("MODERATOR removed in #" + me["login"] + ":", user["login"])
        return 204, None

    def post_channels_vips(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        user = self._user(q.get("user_id"))
        require(user["id"] != me["id"], 400, "The broadcaster may not be a VIP.")
        require(user["id"] not in ch["mods"], 422, "The user is a moderator. To make them a VIP, you must first remove them as a moderator.")
        require(user["id"] not in ch["vips"], 422, "The user is already a VIP.")
        ch["vips"].add(user["id"])
        log("VIP added in #" + me["login"] + ":", user["login"])
        return 204, None

    def delete_channels_vips(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        user = self._user(q.get("user_id"))
        require(user["id"] in ch["vips"], 422, "The user is not a VIP.")
        ch["vips"].discard(user["id"])
        log("VIP removed in #" + me["login"] + ":", user["login"])
        return 204, None

    # -- raids
    def post_raids(self, me, q, query, body):
        ch = self._own(me, q.get("from_broadcaster_id", ""), "from_broadcaster_id")
        to = self._user(q.get("to_broadcaster_id"), 400, "to_broadcaster_id")
        require(to["id"] != me["id"], 400, "The broadcaster may not raid themselves.")
        require(ch["raid"] is None, 409, "The broadcaster is already in the process of raiding another channel.")
        viewers = ch["live"]["viewers"] if ch["live"] else 0
        delay = self.tw.args.raid_seconds

        def go():
            with self.tw.lock:
                if ch["raid"] is None or ch["raid"]["to"] != to["id"]:
                    return
                ch["raid"] = None
            log("RAID", me["login"], "->", to["login"], "goes")
            self.tw.emit("channel.raid", dict(self.tw.broadcaster_fields(me, "from_broadcaster_"),
                                              **self.tw.broadcaster_fields(to, "to_broadcaster_"),
                                              viewers=viewers))
        timer = threading.Timer(delay, go)
        timer.daemon = True
        ch["raid"] = {"to": to["id"], "timer": timer}
        timer.start()
        log("RAID", me["login"], "->", to["login"], "in", delay, "s")
        return 200, {"data": [{"created_at": now_iso(), "is_mature": False}]}

    def delete_raids(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        require(ch["raid"] is not None, 404, "The broadcaster doesn't have a pending raid to cancel.")
        ch["raid"]["timer"].cancel()
        ch["raid"] = None
        log("RAID of", me["login"], "cancelled")
        return 204, None

    # -- channel points rewards
    def get_channel_points_custom_rewards(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        only = q.get("only_manageable_rewards", "false").lower() == "true"
        ids = query.get("id", [])
        return 200, {"data": [self._reward(me, r) for r in ch["rewards"].values()
                              if (not only or r["manageable"]) and (not ids or r["id"] in ids)]}

    REWARD_FIELDS = {"title": str, "prompt": str, "cost": int, "background_color": str,
                     "is_enabled": bool, "is_user_input_required": bool,
                     "is_max_per_stream_enabled": bool, "max_per_stream": int,
                     "is_max_per_user_per_stream_enabled": bool, "max_per_user_per_stream": int,
                     "is_global_cooldown_enabled": bool, "global_cooldown_seconds": int,
                     "is_paused": bool}

    def _apply_reward(self, ch, r, body):
        require(isinstance(body, dict), 400, "The request body is missing.")
        for key, kind in self.REWARD_FIELDS.items():
            if key in body and body[key] is not None:
                r[key] = kind(body[key])
        require(r["title"].strip() != "" and len(r["title"]) <= 45, 400, "The title must be 1 to 45 characters.")
        require(r["cost"] >= 1, 400, "The cost must be at least 1.")
        require(not any(o["id"] != r["id"] and o["title"].lower() == r["title"].lower()
                        for o in ch["rewards"].values()), 400, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD")
        return r

    def _reward_event(self, kind, me, r):
        self.tw.emit("channel.channel_points_custom_reward." + kind, dict(
            self._reward(me, r), broadcaster_user_id=me["id"], broadcaster_user_login=me["login"],
            broadcaster_user_name=me["display_name"]))

    def post_channel_points_custom_rewards(self, me, q, query, body):
        ch = self._own(me, q.get("broadcaster_id", ""))
        r = {"id": str(uuid.uuid4()), "title": "", "prompt": "", "cost": 0, "background_color": "#9147FF",
             "is_enabled": True, "is_user_input_required": False, "is_max_per_stream_enabled": False,
             "max_per_stream": 0, "is_max_per_user_per_stream_enabled": False,
             "max_per_user_per_stream": 0, "is_global_cooldown_enabled": False,
             "global_cooldown_seconds": 0, "is_paused": False, "manageable": True}
        self._apply_reward(ch, r, body)
        ch["rewards"][r["id"]] = r
        log("REWARD added:", r["title"], r["cost"])
        self._reward_event("add", me, r)
        return 200, {"data": [self._reward(me, r)]}

    def _managed(self, me, q):
        ch = self._own(me, q.get("broadcaster_id", ""))
        r = ch["rewards"].get(q.get("id", ""))
        require(r is not None, 404, "The custom reward specified in the id field was not found.")
        require(r["manageable"], 403, "The app that created the reward is not the one making this request.")
        return ch, r

    def patch_channel_points_custom_rewards(self, me, q, query, body):
        ch, r = self._managed(me, q)
        new = self._apply_reward(ch, dict(r), body)
        r.update(new)
        log("REWARD updated:", r["title"])
        self._reward_event("update", me, r)
        return 200, {"data": [self._reward(me, r)]}

    def delete_channel_points_custom_rewards(self, me, q, query, body):
        ch, r = self._managed(me, q)
        del ch["rewards"][r["id"]]
        log("REWARD removed:", r["title"])
        self._reward_event("remove", me, r)
        return 204, None

    # -- EventSub
    def post_eventsub_subscriptions(self, me, q, query, body):
        require(isinstance(body, dict), 400, "The request body is missing.")
        kind, version = body.get("type", ""), str(body.get("version", ""))
        require(EVENTSUB_TYPES.get(kind) == version, 400, "The combination of values in the type and version fields is not valid.")
        transport = body.get("transport") or {}
        require(transport.get("method") == "websocket", 400, "The transport method is not supported here.")
        session = self.tw.sessions.get(transport.get("session_id", ""))
        require(session is not None, 400, "The websocket transport session does not exist or has already disconnected.")
        cond = {k: str(v) for k, v in (body.get("condition") or {}).items()}
        require(cond, 400, "The condition field is required.")
        for key, val in cond.items():
            require(val in self.tw.users, 400, "The %s in the condition is not valid." % key)
        mine = [cond[k] for k in CHANNEL_KEYS if k in cond]
        if kind != "channel.raid":
            require(me["id"] in mine or cond.get("moderator_user_id") == me["id"], 403,
                    "subscription missing proper authorization")
        for key in ("moderator_user_id", "user_id"):
            require(cond.get(key, me["id"]) == me["id"], 403, "subscription missing proper authorization")
        require(not any(s["type"] == kind and s["condition"] == cond for s in session.subs), 409,
                "subscription already exists")
        sub = {"id": str(uuid.uuid4()), "status": "enabled", "type": kind, "version": version,
               "condition": cond, "created_at": now_iso(), "cost": 0,
               "transport": {"method": "websocket", "session_id": session.id,
                             "connected_at": now_iso()}}
        session.subs.append(sub)
        total = sum(len(s.subs) for s in self.tw.sessions.values())
        return 202, {"data": [sub], "total": total, "total_cost": 0, "max_total_cost": 10}


# --------------------------------------------------------------------------------------------
# HTTP front


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stand-in"

    def log_message(self, fmt, *args):
        pass

    def _body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def _reply(self, status, obj):
        data = b"" if obj is None else json.dumps(obj).encode("utf-8")
        self.send_response(status)
        if obj is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if data:
            self.wfile.write(data)

    def _handle(self):
        tw = self.server.tw
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        if self.headers.get("Upgrade", "").lower() == "websocket" and self.command == "GET":
            return self._websocket(host)
        raw = self._body()
        url = urlsplit(self.path)
        if host == "id.twitch.tv" and url.path == "/oauth2/authorize":
            # the program opens this address in a browser; the stand-in has no login page
            page = ("Twitch stand-in: no login here. Paste this token as access token and as chat "
                    "token: %s\n" % tw.token).encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/plain; charset=utf-8")
            self.send_header("Content-Length", str(len(page)))
            self.end_headers()
            return self.wfile.write(page)
        if host != "api.twitch.tv" or not url.path.startswith("/helix/"):
            return self._reply(404, {"error": "Not Found", "status": 404, "message": "no such page"})
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        body = None
        try:
            if raw.strip():
                try:
                    body = json.loads(raw)
                except ValueError:
                    raise HelixError(400, "The request body is not valid JSON.")
            if not self.headers.get("Client-ID"):
                raise HelixError(401, "Client ID is missing")
            status, obj = tw.helix.call(self.command, url.path, parse_qs(url.query), body, token)
        except HelixError as e:
            status, obj = e.status, {"error": self.responses.get(e.status, ("Error",))[0],
                                     "status": e.status, "message": e.message}
        except (ValueError, TypeError) as e:
            status, obj = 400, {"error": "Bad Request", "status": 400, "message": str(e)}
        seen = json.dumps(obj, sort_keys=True)
        if "eventsub/subscriptions" in url.path and status < 300:
            log("HELIX", self.command, url.path, obj["data"][0]["type"], "->", status)
        elif self.command == "GET" and tw.polled.get(self.path) == seen:
            pass  # the program polls counts every few seconds: print a GET again only when its answer changed
        else:
            tw.polled[self.path] = seen
            log("HELIX", self.command, self.path, raw.decode("utf-8", "replace") if raw else "", "->", status,
                "" if status < 300 else obj.get("message", ""))
        self._reply(status, obj)

    def _websocket(self, host):
        services = {"irc-ws.chat.twitch.tv": IrcConnection, "pubsub-edge.twitch.tv": PubSubConnection,
                    "eventsub.wss.twitch.tv": EventSubSession}
        service = services.get(host)
        key = self.headers.get("Sec-WebSocket-Key", "")
        if service is None or not key or (service is EventSubSession and urlsplit(self.path).path != "/ws"):
            return self._reply(404, {"error": "Not Found", "status": 404, "message": "no such websocket"})
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        ws = WebSocket(self.connection)
        service(self.server.tw, ws).run()

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = _handle


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def finish_request(self, request, client_address):
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log("TLS handshake failed from", client_address[0] + ":", e)
            return
        try:
            self.RequestHandlerClass(request, client_address, self)
        except (ssl.SSLError, OSError):
            pass


# --------------------------------------------------------------------------------------------
# stdin commands


def command(tw, line):
    try:
        # the JSON of 'event' is taken as typed; the other commands are split like a shell line
        words = line.split(None, 2) if line.split(None, 1)[:1] == ["event"] else shlex.split(line)
    except ValueError as e:
        print("?", e, flush=True)
        return
    if not words:
        return
    cmd, args = words[0].lower(), words[1:]
    me = tw.me
    ch = tw.channel(me["id"])
    mine = tw.broadcaster_fields(me)
    with tw.lock:
        if cmd == "help":
            print(HELP, flush=True)
        elif cmd == "live":
            if ch["live"]:
                ch["live"]["viewers"] = int(args[0]) if args else ch["live"]["viewers"]
                log("already live; viewers", ch["live"]["viewers"])
                return
            ch["live"] = {"id": str(uuid.uuid4().int % 10**11), "viewers": int(args[0]) if args else 1,
                          "started_at": now_iso(), "t0": time.time()}
            tw.emit("stream.online", dict(mine, id=ch["live"]["id"], type="live",
                                          started_at=ch["live"]["started_at"]))
        elif cmd == "offline":
            if not ch["live"]:
                log("not live")
                return
            ch["live"] = None
            tw.emit("stream.offline", mine)
        elif cmd == "user" and len(args) == 1:
            log("user", json.dumps(tw.add_user(args[0])))
        elif cmd == "follow" and len(args) == 1:
            user = tw.add_user(args[0])
            if user["id"] in ch["followers"] or user["id"] == me["id"]:
                log(user["login"], "already follows (or is the broadcaster)")
                return
            ch["followers"][user["id"]] = now_iso()
            tw.emit("channel.follow", dict(mine, **tw.user_fields(user),
                                           followed_at=ch["followers"][user["id"]]))
        elif cmd == "raid" and len(args) in (1, 2):
            user = tw.add_user(args[0])
            tw.emit("channel.raid", dict(tw.broadcaster_fields(user, "from_broadcaster_"),
                                         **tw.broadcaster_fields(me, "to_broadcaster_"),
                                         viewers=int(args[1]) if len(args) > 1 else 1))
        elif cmd == "reward" and len(args) >= 2:
            title = " ".join(args[1:])
            r = {"id": str(uuid.uuid4()), "title": title, "prompt": "", "cost": int(args[0]),
                 "background_color": "#9147FF", "is_enabled": True, "is_user_input_required": False,
                 "is_max_per_stream_enabled": False, "max_per_stream": 0,
                 "is_max_per_user_per_stream_enabled": False, "max_per_user_per_stream": 0,
                 "is_global_cooldown_enabled": False, "global_cooldown_seconds": 0,
                 "is_paused": False, "manageable": False}
            if any(o["title"].lower() == title.lower() for o in ch["rewards"].values()):
                log("a reward with that title exists")
                return
            ch["rewards"][r["id"]] = r
            tw.helix._reward_event("add", me, r)
        elif cmd == "redeem" and len(args) >= 2:
            reward = next((r for r in ch["rewards"].values()
                           if args[0].lower() in (r["title"].lower(), r["id"])), None)
            if reward is None:
                log("no reward", repr(args[0]) + "; rewards:",
                    ", ".join(repr(r["title"]) for r in ch["rewards"].values()) or "none")
                return
            if not reward["is_enabled"] or reward["is_paused"]:
                log("reward", repr(reward["title"]), "is disabled or paused")
                return
            text = " ".join(args[2:])
            if reward["is_user_input_required"] and not text:
                log("reward", repr(reward["title"]), "needs a text")
                return
            user = tw.add_user(args[1])
            tw.emit("channel.channel_points_custom_reward_redemption.add", dict(
                mine, **tw.user_fields(user), id=str(uuid.uuid4()), user_input=text,
                status="unfulfilled", redeemed_at=now_iso(),
                reward={"id": reward["id"], "title": reward["title"], "cost": reward["cost"],
                        "prompt": reward["prompt"]}))
        elif cmd == "cheer" and len(args) >= 2:
            user = tw.add_user(args[0])
            tw.emit("channel.cheer", dict(mine, **tw.user_fields(user), is_anonymous=False,
                                          message=" ".join(args[2:]), bits=int(args[1])))
            data = {"user_name": user["login"], "user_id": user["id"], "channel_id": me["id"],
                    "channel_name": me["login"], "time": now_iso(), "chat_message": " ".join(args[2:]),
                    "bits_used": int(args[1]), "is_anonymous": False, "context": "cheer"}
            sent = sum(1 for c in list(tw.pubsub) if c.publish("channel-bits-events-v2." + me["id"], {
                "data": data, "version": "1.0", "message_type": "bits_event", "message_id": str(uuid.uuid4())}))
            log("PUBSUB bits from", user["login"], "->", sent, "listener(s)")
        elif cmd == "sub" and len(args) == 1:
            user = tw.add_user(args[0])
            ch["subs"][user["id"]] = "1000"
            log(user["login"], "subscribed;", len(ch["subs"]), "subscriber(s)")
            sent = sum(1 for c in list(tw.pubsub) if c.publish("channel-subscribe-events-v1." + me["id"], {
                "user_name": user["login"], "display_name": user["display_name"], "channel_name": me["login"],
                "user_id": user["id"], "channel_id": me["id"], "time": now_iso(), "sub_plan": "1000",
                "sub_plan_name": "Channel Subscription", "cumulative_months": 1, "context": "sub",
                "is_gift": False, "sub_message": {"message": "", "emotes": None}}))
            log("PUBSUB sub from", user["login"], "->", sent, "listener(s)")
        elif cmd == "unsub" and len(args) == 1:
            user = tw.add_user(args[0])
            tier = ch["subs"].pop(user["id"], None)
            if tier is None:
                log(user["login"], "is not subscribed")
                return
            tw.emit("channel.subscription.end", dict(mine, **tw.user_fields(user), tier=tier, is_gift=False))
        elif cmd == "say" and len(args) >= 2:
            tw.say(tw.add_user(args[0]), me, " ".join(args[1:]))
        elif cmd == "whisper" and len(args) >= 2:
            user = tw.add_user(args[0])
            body = " ".join(args[1:])
            data = {"message_id": str(uuid.uuid4()), "id": int(time.time()), "thread_id": "%s_%s" % (
                user["id"], me["id"]), "body": body, "sent_ts": int(time.time()), "from_id": int(user["id"]),
                "tags": {"login": user["login"], "display_name": user["display_name"], "color": "",
                         "emotes": [], "badges": []},
                "recipient": {"id": int(me["id"]), "username": me["login"],
                              "display_name": me["display_name"], "color": ""}}
            msg = {"type": "whisper_received", "data": json.dumps(data), "data_object": data}
            sent = sum(1 for c in list(tw.pubsub) if c.publish("whispers." + me["id"], msg))
            log("PUBSUB whisper from", user["login"], "->", sent, "listener(s)")
        elif cmd == "event" and len(args) == 2:
            if args[0] not in EVENTSUB_TYPES:
                log("unknown type; known:", " ".join(sorted(EVENTSUB_TYPES)))
                return
            event = json.loads(args[1])
            for key, val in mine.items():
                event.setdefault(key, val)
            tw.emit(args[0], event)
        elif cmd == "state":
            view = {"broadcaster": me, "channel": {k: v for k, v in ch.items() if k not in ("raid",)},
                    "users": list(tw.users.values()),
                    "eventsub_sessions": {sid: [s["type"] for s in sess.subs] for sid, sess in tw.sessions.items()},
                    "chat_connections": [(c.user or {}).get("login") for c in tw.chat],
                    "pubsub_topics": [sorted(c.topics) for c in tw.pubsub]}
            print(json.dumps(view, indent=1, default=lambda o: sorted(o) if isinstance(o, set) else str(o)), flush=True)
        else:
            print("? unknown command; 'help' lists them", flush=True)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Twitch stand-in: Helix, chat, EventSub and PubSub on one TLS port.")
    ap.add_argument("--host", default="127.0.0.1", help="address to listen on (the hosts entry's address)")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--tls-dir", default=os.environ.get("TWITCH_STAND_IN_DIR", "/tmp/twitch-stand-in"),
                    help="folder with key.pem and cert.pem made by twitch-cert.sh")
    ap.add_argument("--login", default="deckstreamer", help="login of the broadcaster the token belongs to")
    ap.add_argument("--token", default="", help="OAuth token of the broadcaster (default: a new random one)")
    ap.add_argument("--viewer", action="append", default=["raidbuddy", "chatfan"],
                    help="a viewer that exists from the start (repeatable)")
    ap.add_argument("--keepalive", type=int, default=10, help="EventSub keepalive seconds")
    ap.add_argument("--raid-seconds", type=float, default=10, help="seconds until a started raid goes")
    args = ap.parse_args()

    cert, key = os.path.join(args.tls_dir, "cert.pem"), os.path.join(args.tls_dir, "key.pem")
    if not os.path.exists(cert):
        sys.exit("no %s: run %s first" % (cert, os.path.join(here, "twitch-cert.sh")))
    tw = Twitch(args)
    tw.helix = Helix(tw)
    server = Server((args.host, args.port), Handler)
    server.tw = tw
    server.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.ctx.load_cert_chain(cert, key)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    log("listening on %s:%d for %s" % (args.host, args.port, ", ".join(HOSTS)))
    log("broadcaster %s (id %s); token: %s" % (tw.me["login"], tw.me["id"], tw.token))
    log("type 'help' for commands")
    for line in sys.stdin:
        try:
            command(tw, line.strip())
        except (ValueError, KeyError) as e:
            print("?", e, flush=True)
    while True:          # input ended: keep serving
        time.sleep(3600)


if __name__ == "__main__":
    main()
