#!/usr/bin/env python3
"""Stand-in for the access-control server: `python3 stubs/server.py PORT` (0: a free one, printed) on
127.0.0.1, seeded from data.json, state in memory; app.apk is the app's update."""
import json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

HERE = os.path.dirname(__file__)
DATA = json.load(open(os.path.join(HERE, "data.json")))
TOKENS = {}  # token -> user name, "" for the app's


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        status, body = self.answer(self.headers.get, urlparse(self.path))
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET

    def answer(self, header, url):
        path, query, user, device = url.path, dict(parse_qsl(url.query)), TOKENS.get(header("Authorization")), header("device")
        kind, login = path[6:], [header("user"), header("pass")]
        if path.startswith("/auth/") and login in DATA.get(kind, []) and (kind == "app" or user == ""):
            TOKENS[token := secrets.token_hex(16)] = login[0] if kind == "user" else ""
            return 200, token
        if user is None or path.startswith("/auth/"):
            return 401, "refused"
        if path == "/habilitaciones":
            return 200, [{"id": h} for h in DATA["habilitaciones"].get(user, [])]
        known = {a["code"]: a for a in DATA["accesses"] if a["qualification"] == int(query.get("habilitacion", 0))}
        if path == "/accesos" and self.command == "GET":
            return 200, [a for a in known.values() if query["all"] == "true" or not a["burnt"]]
        if path == "/accesos":
            sent = json.loads(self.rfile.read(int(header("Content-Length"))))
            for access in sent:
                known.get(access["code"], {}).update(burnt=access["burnt"], device=access.get("device"))
            return 200, [{"code": a["code"]} for a in sent if a["code"] not in known]
        if path == "/dispositivos":
            DATA["devices"].setdefault(device, {"id": device})["registrationId"] = header("registrationId")
            return 200, {}
        if path == "/configuracion":
            return (200, DATA["devices"][device]) if device in DATA["devices"] else (404, "unknown")
        return (200, open(os.path.join(HERE, "app.apk"), "rb").read()) if path == "/apk" else (404, "")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
