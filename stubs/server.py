#!/usr/bin/env python3
"""Stand-in for the app's three servers, which can't be had here: the sign-in service
(https://api.reader-sync.example/oauth), the sync server (https://api.readersync.example/appdata)
and the developer's update server (https://developer.example/releases/latest).

    python3 stubs/server.py DIR

DIR receives what the app's JVM needs to reach it (see README): cert.pem and key.pem, truststore.p12
(password changeit) that trusts them, and hosts, which maps the three host names to this machine.
It serves HTTPS on port 443. No mail can go out, so the PIN of a sign-in is written to this log and
to DIR/pins/<email>. The newest release is the setting DIR/release (a version name, read on each
request); without it the update server answers 404.
"""
import json
import os
import random
import signal
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOSTS = ["api.reader-sync.example", "api.readersync.example", "developer.example"]
PIN_LIMIT = 5  # PIN requests per email within PIN_WINDOW seconds
PIN_WINDOW = 300

lock = threading.Lock()
pins = {}  # email -> (pin, token)
pin_requests = {}  # email -> times of its PIN requests
sessions = set()  # (email, token)
passwords = {}  # email -> password
values = {}  # (email, appId, keyName) -> the last saved value


def prepare(folder):
    os.makedirs(os.path.join(folder, "pins"), exist_ok=True)
    cert, key, store = (os.path.join(folder, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=stand-in",
                        "-addext", "subjectAltName=" + ",".join("DNS:" + host for host in HOSTS),
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(folder, "hosts"), "w") as hosts:
        hosts.write("127.0.0.1 localhost " + " ".join(HOSTS) + "\n")
    return cert, key


def oauth(body):
    """Returns the status and the reply of a sign-in request."""
    email, token, action = body.get("email", "").lower(), body.get("token", ""), body.get("action")
    if action is None and "pin" not in body:
        now = time.time()
        recent = [t for t in pin_requests.get(email, []) if now - t < PIN_WINDOW]
        if len(recent) >= PIN_LIMIT:
            return 429, {"error": "too many requests"}
        pin_requests[email] = recent + [now]
        pin = "%06d" % random.randrange(1000000)
        pins[email] = (pin, token)
        print("PIN for %s: %s" % (email, pin), flush=True)
        with open(os.path.join(folder, "pins", email), "w") as out:
            out.write(pin)
        return 200, {}
    if action is None:
        if pins.get(email, (None, None))[1] != token:
            return 409, {"error": "no PIN was sent to this device"}
        if pins[email][0] != body["pin"]:
            return 401, {"error": "01"}
        del pins[email]
        sessions.add((email, token))
        return 200, {}
    if action == "passwordLogin":
        if email not in passwords:
            return 409, {"error": "no password"}
        if passwords[email] != body.get("password"):
            return 401, {"error": "00"}
        sessions.add((email, token))
        return 200, {}
    if (email, token) not in sessions:
        return 401, {"error": "02"}
    if action == "checkSession":
        return 200, {"hasPassword": email in passwords}
    if action == "createPassword":
        if email in passwords:
            return 409, {"error": "password exists"}
    elif action == "changePassword":
        if email not in passwords:
            return 409, {"error": "no password"}
        if passwords[email] != body.get("oldPassword"):
            return 401, {"error": "00"}
    else:
        return 400, {"error": "unknown action"}
    passwords[email] = body.get("password")
    return 200, {}


def appdata(body):
    """Returns the status and the reply of a sync request."""
    email = body.get("email", "").lower()
    if (email, body.get("token", "")) not in sessions:
        return 401, {"error": "not signed in"}
    key = (email, body.get("appId"), body.get("keyName"))
    if body.get("action") == "read":
        return (200, {"value": values[key]}) if key in values else (404, {"error": "nothing saved"})
    if body.get("action") == "save":
        values[key] = body.get("value")
        return 200, {}
    return 400, {"error": "unknown action"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *_):  # the log holds the PINs alone
        pass

    def reply(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        handler = {"/oauth": oauth, "/appdata": appdata}.get(self.path)
        if handler is None:
            return self.reply(404, {"error": "not found"})
        with lock:
            self.reply(*handler(body))

    def do_GET(self):
        release = os.path.join(folder, "release")
        if self.path != "/releases/latest" or not os.path.exists(release):
            return self.reply(404, {"error": "not found"})
        with open(release) as setting:
            self.reply(200, {"version": setting.read().strip()})


if __name__ == "__main__":
    folder = sys.argv[1] if len(sys.argv) > 1 else "target/stub"
    cert, key = prepare(folder)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # the build's stop is a clean end
    print("Stand-in servers listening on https://127.0.0.1:443", flush=True)
    server.serve_forever()
