#!/usr/bin/env python3
"""Sample plugin for the program's plugin system (app.plugin): the process its entry.tp start
command runs. It connects to the program's plugin port 12136 on this machine, pairs with its id,
then keeps one state (sample.last) and answers each action it receives.

- after pairing it sends its state ("ready, N greetings so far");
- on the action sample.greet it counts the greeting, sets sample.last to "<Greeting>, <who> (#N)"
  (Greeting is its setting, "Hello" by default) and triggers its event sample.greeted;
- it prints every message it receives (the program logs a plugin's output), and ends on
  closePlugin or when the program closes the connection.
Python 3 standard library only.
"""
import json
import socket
import sys
import time

PLUGIN_ID = "sample.plugin"
greetings = 0
greeting_word = "Hello"


def say(text):
    print(text + "\n", end="", flush=True)


def send(sock, message):
    sock.sendall((json.dumps(message) + "\n").encode("utf-8"))
    say("sent: " + json.dumps(message))


def set_state(sock, value):
    send(sock, {"type": "stateUpdate", "id": "sample.last", "value": value})


def take_settings(values):
    global greeting_word
    for entry in values or []:
        if "Greeting" in entry and entry["Greeting"]:
            greeting_word = entry["Greeting"]


def connect():
    until = time.time() + 60
    while True:
        try:
            return socket.create_connection(("127.0.0.1", 12136))
        except OSError:
            if time.time() > until:
                sys.exit("sample plugin: the program's plugin port 12136 did not open")
            time.sleep(1)


def main():
    global greetings
    sock = connect()
    send(sock, {"type": "pair", "id": PLUGIN_ID})
    for line in sock.makefile("r", encoding="utf-8"):
        try:
            message = json.loads(line)
        except ValueError:
            continue
        say("received: " + line.strip())
        kind = message.get("type")
        if kind == "info":
            take_settings(message.get("settings"))
            set_state(sock, "ready, %d greetings so far" % greetings)
        elif kind == "settings":
            take_settings(message.get("values"))
        elif kind == "action" and message.get("actionId") == "sample.greet":
            data = {d.get("id"): d.get("value") for d in message.get("data", [])}
            who = data.get("sample.greet.who") or "nobody"
            greetings += 1
            set_state(sock, "%s, %s (#%d)" % (greeting_word, who, greetings))
            send(sock, {"type": "triggerEvent", "eventId": "sample.greeted", "states": {"who": who}})
        elif kind == "closePlugin":
            break
    say("sample plugin: connection closed, exiting")


if __name__ == "__main__":
    main()
