#!/usr/bin/env python3
# Stand-in for the auth server behind remote config `auth_url` (the service AuthManager posts to).
# Python 3 standard library only; not compiled by Maven.
#
#   python3 stubs/auth_server.py 8765
#
# listens on 127.0.0.1:8765. Any POST whose JSON body carries device_id, user_id and app_version is
# answered {"url": "http://127.0.0.1:8765/ticket/<random>"}; a body missing one of them gets 400.
# The X-Firebase-AppCheck header is logged, not checked (AuthManager sends it empty in fallback mode).
# GET /ticket/<random> serves a small page for a ticket it made, 404 otherwise.
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = ("device_id", "user_id", "app_version")
tickets = set()


class AuthHandler(BaseHTTPRequestHandler):
    def send_body(self, status, content_type, text):
        body = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            request = None
        missing = [f for f in FIELDS if not isinstance(request, dict) or f not in request]
        self.log_message("auth request %s, App Check token: %r", request, self.headers.get("X-Firebase-AppCheck"))
        if missing:
            self.send_body(400, "application/json", json.dumps({"error": "missing " + ", ".join(missing)}))
            return
        ticket = secrets.token_urlsafe(16)
        tickets.add(ticket)
        url = "http://127.0.0.1:%d/ticket/%s" % (self.server.server_address[1], ticket)
        self.send_body(200, "application/json", json.dumps({"url": url}))

    def do_GET(self):
        ticket = self.path.split("?")[0].rpartition("/ticket/")[2]
        if self.path.startswith("/ticket/") and ticket in tickets:
            self.send_body(200, "text/html; charset=utf-8", "<html><body><h1>Ticket %s</h1></body></html>" % ticket)
        else:
            self.send_body(404, "text/plain; charset=utf-8", "not found")


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: python3 auth_server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), AuthHandler)
    print("auth server on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()
