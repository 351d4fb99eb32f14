#!/usr/bin/env python3
"""Stand-in for the Beam back-office server (the real one cannot be had here).

A small working replacement, Python 3 standard library only, state in memory. It serves the four
endpoints the app's BeamApi calls, files from --files, and a few admin calls for the operator:

  python3 stubs/backend.py --port 8080 --files DIR

App side:  POST /api/beam/pair, POST /api/beam/pair/claim, POST /api/beam/poll,
           GET /api/beam/manifest/{playlist_id}?version=N, GET /files/<name>
Operator:  GET /admin/devices, POST /admin/claim, POST /admin/revoke, PUT /admin/playlist,
           PUT /admin/config, PUT /admin/apk?version_code=N (body: the APK)
"""
import argparse
import hashlib
import json
import os
import secrets
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CODE_MINUTES = 10
lock = threading.Lock()
devices = {}      # device_id -> {pairing_code, expires, request, claim, token, last_poll}
tokens = {}       # auth_token -> device_id
playlists = {}    # store_id -> {playlist_id, version, items}
config = {"orientation": "landscape", "orientation_forced": False, "rotation_degrees": None,
          "blackout_hours_start": "02:00", "blackout_hours_end": "04:00", "poll_interval_seconds": 60}
apk = {}          # version_code, name, sha256, size
files_dir = "."


def now():
    return datetime.now(timezone.utc)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        return json.loads(self.body() or b"{}")

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def device_for_token(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        url = urlparse(self.path)
        with lock:
            if url.path.startswith("/files/"):
                return self.send_file(os.path.basename(url.path))
            if url.path == "/admin/devices":
                return self.send(200, [
                    {"device_id": d, "pairing_code": v["pairing_code"], "claimed": v["claim"] is not None,
                     "store_id": (v["claim"] or {}).get("store_id"), "device": v["request"],
                     "last_poll": v["last_poll"]} for d, v in devices.items()])
            if url.path.startswith("/api/beam/manifest/"):
                device_id = self.device_for_token()
                if device_id is None:
                    return self.send(401)
                playlist_id = url.path.rsplit("/", 1)[1]
                store = devices[device_id]["claim"]["store_id"]
                pl = playlists.get(store)
                if pl is None or pl["playlist_id"] != playlist_id:
                    return self.send(404)
                return self.send(200, pl)
        self.send(404)

    def send_file(self, name):
        path = os.path.join(files_dir, name)
        if not name or not os.path.isfile(path):
            return self.send(404)
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        req = self.json_body()
        with lock:
            if url.path == "/api/beam/pair":
                device_id = str(uuid.uuid4())
                expires = now() + timedelta(minutes=CODE_MINUTES)
                code = "%06d" % secrets.randbelow(1000000)
                devices[device_id] = {"pairing_code": code, "expires": expires, "request": req,
                                      "claim": None, "token": None, "last_poll": None}
                return self.send(200, {"device_id": device_id, "pairing_code": code,
                                       "pairing_expires_at": expires.strftime("%Y-%m-%dT%H:%M:%SZ")})
            if url.path == "/api/beam/pair/claim":
                d = devices.get(req.get("device_id"))
                if d is None or d["pairing_code"] != req.get("pairing_code") or (d["claim"] is None and d["expires"] < now()):
                    return self.send(410)
                if d["claim"] is None:
                    return self.send(404)
                if d["token"] is None:
                    d["token"] = secrets.token_hex(24)
                    tokens[d["token"]] = req["device_id"]
                return self.send(200, dict(d["claim"], device_id=req["device_id"], auth_token=d["token"]))
            if url.path == "/api/beam/poll":
                device_id = self.device_for_token()
                if device_id is None:
                    return self.send(401)
                d = devices[device_id]
                d["last_poll"] = dict(req, at=now().isoformat())
                pl = playlists.get(d["claim"]["store_id"])
                resp = {"playlist_id": None, "playlist_version": None, "playlist_manifest_url": None,
                        "priority_override": None, "config": config, "latest_apk_version_code": None,
                        "latest_apk_url": None}
                if pl:
                    resp.update(playlist_id=pl["playlist_id"], playlist_version=pl["version"],
                                playlist_manifest_url="%s/api/beam/manifest/%s?version=%d" % (self.base(), pl["playlist_id"], pl["version"]))
                if apk:
                    resp.update(latest_apk_version_code=apk["version_code"], latest_apk_url="%s/files/%s" % (self.base(), apk["name"]),
                                latest_apk_sha256=apk["sha256"], latest_apk_size=apk["size"])
                return self.send(200, resp)
            if url.path == "/admin/claim":
                match = [(i, d) for i, d in devices.items()
                         if d["pairing_code"] == req.get("pairing_code") and d["claim"] is None and d["expires"] >= now()]
                if not match:
                    return self.send(404, {"error": "unknown or expired code"})
                device_id, d = match[0]
                d["claim"] = {k: req.get(k) for k in ("friendly_name", "store_id", "store_name")}
                return self.send(200, {"device_id": device_id})
            if url.path == "/admin/revoke":
                d = devices.get(req.get("device_id"))
                if d is None:
                    return self.send(404)
                tokens.pop(d["token"], None)
                d["token"] = None
                return self.send(200, {"revoked": req["device_id"]})
        self.send(404)

    def do_PUT(self):
        url = urlparse(self.path)
        with lock:
            if url.path == "/admin/playlist":
                req = self.json_body()
                old = playlists.get(req["store_id"])
                playlists[req["store_id"]] = {"playlist_id": "pl-%s" % req["store_id"],
                                              "version": (old["version"] + 1) if old else 1, "items": req["items"]}
                return self.send(200, playlists[req["store_id"]])
            if url.path == "/admin/config":
                config.update(self.json_body())
                return self.send(200, config)
            if url.path == "/admin/apk":
                version = int(parse_qs(url.query)["version_code"][0])
                data = self.body()
                name = "beam-%d.apk" % version
                with open(os.path.join(files_dir, name), "wb") as f:
                    f.write(data)
                apk.update(version_code=version, name=name, sha256=hashlib.sha256(data).hexdigest(), size=len(data))
                return self.send(200, apk)
        self.send(404)


def main():
    global files_dir
    parser = argparse.ArgumentParser(description="Stand-in Beam back-office (in memory)")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--files", default=".", help="folder served under /files/ (slide assets, APKs)")
    args = parser.parse_args()
    files_dir = args.files
    os.makedirs(files_dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Beam back-office stand-in on http://127.0.0.1:%d, files from %s" % (args.port, files_dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
