#!/usr/bin/env python3
"""Stand-in for the usage server, which can't be had here (not the real server).

Takes the app's POST of createJsonDataForSQLite's JSON at /api/usage_data, stores each upload
(device_id, timestamp, totals, hourly unlocks and per-app usage) in SQLite and answers 201 with
JSON; a body that is not JSON or lacks device_id gets 400 with a JSON "error" field.
Usage: python3 stubs/usage_server.py [port] [database]   (defaults: 8080, usage.db)
"""
import json
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
DATABASE = sys.argv[2] if len(sys.argv) > 2 else "usage.db"

db = sqlite3.connect(DATABASE)
db.executescript("""
CREATE TABLE IF NOT EXISTS uploads (
    id INTEGER PRIMARY KEY, device_id TEXT NOT NULL, timestamp TEXT, total_unlocks INTEGER,
    notification_count INTEGER, unlocks_by_hour TEXT);
CREATE TABLE IF NOT EXISTS app_usage (
    upload_id INTEGER REFERENCES uploads(id), package_name TEXT, app_name TEXT,
    total_time_ms INTEGER, hourly_usage TEXT);
""")


class UsageHandler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/api/usage_data":
            return self.answer(404, {"error": "Ruta desconocida"})
        try:
            upload = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "El cuerpo no es JSON"})
        if not isinstance(upload, dict) or not upload.get("device_id"):
            return self.answer(400, {"error": "Falta device_id"})
        with db:
            upload_id = db.execute(
                "INSERT INTO uploads (device_id, timestamp, total_unlocks, notification_count, unlocks_by_hour)"
                " VALUES (?, ?, ?, ?, ?)",
                (upload["device_id"], upload.get("timestamp"), upload.get("total_unlocks"),
                 upload.get("notification_count"), json.dumps(upload.get("unlocks_by_hour"))),
            ).lastrowid
            for app in (upload.get("app_usage") or {}).values():
                db.execute(
                    "INSERT INTO app_usage VALUES (?, ?, ?, ?, ?)",
                    (upload_id, app.get("package_name"), app.get("app_name"), app.get("total_time_ms"),
                     json.dumps(app.get("hourly_usage"))),
                )
        self.answer(201, {"status": "ok", "id": upload_id})


if __name__ == "__main__":
    print(f"Usage server stand-in on http://127.0.0.1:{PORT}/api/usage_data, storing in {DATABASE}", flush=True)
    HTTPServer(("127.0.0.1", PORT), UsageHandler).serve_forever()
