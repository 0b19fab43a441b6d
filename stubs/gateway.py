#!/usr/bin/env python3
"""Stand-in for the iM smart-home gateway, for the tests and the start script. NOT the real gateway.

Standard library only; listens on 127.0.0.1 and prints one line `listening on http://127.0.0.1:PORT`.
The home comes from a JSON file (default: home.json beside this script), is kept in memory and changed
by the commands below (the file is never written back).

  python3 stubs/gateway.py [--port N (0 = free port)] [--data FILE] [--token T (paired from the start)]
                           [--auto-confirm SECONDS (confirm a pending pairing after that long)]
                           [--mqtt-port N (adds the `mqtt` block to zustand)]

Paths (JSON unless said otherwise; replies carry ok:true, or ok:false + error):
  GET  /api/v1/info                      {product, home, version}                       (no token)
  POST /api/v1/koppeln                   {uid, name, model} -> {code, expires_at} | blocked (no token)
  POST /api/v1/koppeln/status            {uid, code} -> {token} | pending|expired|blocked   (no token)
  POST /api/v1/telefon/code              {email, uid} -> {request, expires_at} | unknown_email; the code
                                         is printed on stdout and kept for /_stub/phone_code (no token)
  POST /api/v1/telefon/anmelden          {request, code, uid} -> {token} | wrong_code|expired (no token)
  GET  /api/v1/zustand                   the home (401 unknown_token, 403 blocked)
  POST /api/v1/befehl                    {entity, command, value?}: on off toggle brightness colour
                                         ("hue,sat") temp position open close stop | unknown_entity
                                         and the light dialog's set_brightness, set_temp, set_color "r,g,b"
  POST /api/v1/szene                     {scene}: runs the scene's actions
  POST /api/v1/alarm                     {action: arm_away|arm_home|disarm, force, pin?} | wrong_pin |
                                         locked + retry_in (after 3 wrong PINs) | open_sensors + open
  GET  /api/v1/benachrichtigungen        {items}
  POST /api/v1/benachrichtigungen        {delete: id} | {id} | {level} | {all: true} (mark read)
  POST /api/v1/startseite-geraete        {ids} -> device.settings.home_entities
  POST /api/v1/wassermelder/schliessen   {entity}: clears its leak, closes the valves (type "valve")
  POST /api/v1/entkoppeln                {uid}: unpairs, the token becomes unknown
  GET  /api/v1/foto/<id>                 JPEG (ids of media.photos)
  GET  /api/v1/kamera/<id>/bild          JPEG snapshot
  GET  /api/v1/symbol/<id>[?farbe=v]     PNG
  GET  /api/v1/app/herunterladen         a small fake APK (a zip)
  GET  /stream/<camera>/<name>           bytes that are no playable video (no token)
Every /api/v1 path but info, koppeln, koppeln/status and telefon/* needs `Authorization: Bearer <token>`.

Test controls (no token; POST a JSON body, or GET with query parameters):
  /_stub/confirm {uid?}                  confirm pending pairings (all, or that uid's)
  /_stub/block {uid?}, /_stub/unblock {uid?}   block / unblock a uid, or every device without uid
  /_stub/forget_tokens                   every token becomes unknown
  /_stub/set_entity {id, state:{..}, ..} merge into the entity's state (other keys into the entity)
  /_stub/alarm_test {kind, seconds}      a new alarm_test block with a fresh id
  /_stub/set_setting {key, value}        device.settings[key] = value
  /_stub/set {path: [..] | "a.b", value} any value of the state, e.g. ["alarm", "exit_delay"]
  /_stub/notify {level, title, body}     adds an unread notification
  /_stub/phone_code?email=               {code, request} of the last code sent to that email
  /_stub/state                           the whole state (incl. the stand-in's own keys)
  /_stub/stop                            shuts the server down
Own keys of the data file that zustand leaves out: `pin` (alarm PIN), `accounts` (phone login),
`items` (notifications; zustand sends their unread counts per level), `pair_seconds` (a pairing
code's life, default 300). Waste dates follow `days`,
rain hours `in` (hours from now); alarm.exit_delay / entry_delay / lock_seconds set the timings.
"""
import argparse, base64, colorsys, copy, io, json, math, random, secrets, struct, threading, time, zipfile, zlib
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

# 16x16 solid blue baseline JPEG (174 bytes), made once by a tiny encoder
JPEG = base64.b64decode(
    "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEB"
    "AQEBAQEBAQEBAQEBAQH/wAARCAAQABADAREAAhEAAxEA/8QAKAAAAgEAAAAAAAAAAAAAAAAAAAgJEAEAAAAAAAAAAAAAAAAAAAAA"
    "/9oADAMBAAIAAwAAPwBJUkRCwAAAA//Z")
PRIVATE = ("pin", "accounts", "items", "pair_seconds")
LEVELS = ("info", "done", "error")


def png(size=16):
    """A white disc on transparent ground (RGBA)."""
    c = (size - 1) / 2
    raw = b"".join(b"\0" + b"".join(b"\xff\xff\xff" + (b"\xff" if (x - c) ** 2 + (y - c) ** 2 <= c * c else b"\0")
                                    for x in range(size)) for y in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("AndroidManifest.xml", "stand-in: no real app")
        z.writestr("classes.dex", b"dex\n035\0")
    return buf.getvalue()


def ok(**kw):
    return 200, {"ok": True, **kw}


def err(error, status=200, **kw):
    return status, {"ok": False, "error": error, **kw}


def pct(v):
    return max(0, min(100, round(float(v))))


class Gateway:
    def __init__(self, data, args, port):
        self.st, self.args, self.base = data, args, f"http://127.0.0.1:{port}"
        self.tokens, self.pending, self.phone = {}, {}, {}   # token -> device, uid -> pairing, request -> code
        self.blocked, self.block_all = set(), False
        self.fails, self.locked_until, self.alarm_until = 0, 0.0, 0.0
        self.stop = False
        if args.token:
            self.tokens[args.token] = {"uid": "stub-device", "name": data["device"]["name"], "model": "stub"}

    def is_blocked(self, uid):
        return self.block_all or uid in self.blocked

    def ent(self, eid):
        return next((e for e in self.st["entities"] if e["id"] == int(eid)), None)

    @staticmethod
    def is_contact(e):
        return (e.get("kind") == "security" or "security" in e.get("kinds", [])) and e.get("type") == "contact"

    # --- alarm ---
    def tick(self):
        """Counts the exit/entry delay down; at 0 exit_delay -> armed, entry_delay -> alarm."""
        a = self.st["alarm"]
        if a.get("state") in ("exit_delay", "entry_delay"):
            left = math.ceil(self.alarm_until - time.time())
            if left > 0:
                a["seconds_left"] = left
            else:
                a.update(state="armed" if a["state"] == "exit_delay" else "alarm", seconds_left=None,
                         siren=a["state"] == "entry_delay")

    def delay(self, state, seconds, **kw):
        self.alarm_until = time.time() + seconds
        self.st["alarm"].update(state=state, seconds_left=seconds, **kw)
        self.tick()

    def alarm(self, b, dev):
        self.tick()
        a, act = self.st["alarm"], b.get("action")
        if act not in ("arm_away", "arm_home", "disarm"):
            return err("unknown_action")
        if act == "disarm" or a.get("pin_to_arm"):
            left = math.ceil(self.locked_until - time.time())
            if left > 0:
                return err("locked", retry_in=left)
            if str(b.get("pin")) != str(self.st["pin"]):
                self.fails += 1
                if self.fails < 3:
                    return err("wrong_pin")
                self.fails, lock = 0, a.get("lock_seconds", 60)
                self.locked_until = time.time() + lock
                return err("locked", retry_in=lock)
            self.fails = 0
        if act == "disarm":
            a.update(state="disarmed", mode=None, seconds_left=None, sensor=None, siren=False, by=dev["name"])
            return ok()
        names = [e["name"] for e in self.st["entities"] if self.is_contact(e) and (e.get("state") or {}).get("open")]
        if names and not b.get("force"):
            return err("open_sensors", open=names)
        self.delay("exit_delay", a.get("exit_delay", 30), mode=act[4:], sensor=None, siren=False, by=dev["name"])
        return ok()

    # --- devices ---
    def command(self, eid, cmd, value=None):
        e = self.ent(eid)
        if e is None:
            return err("unknown_entity")
        s = e.setdefault("state", {})
        if cmd.startswith("set_"):   # the light dialog's names: set_brightness, set_temp, set_color "r,g,b"
            cmd = cmd[4:]
        if cmd in ("on", "off"):
            s["on"] = cmd == "on"
        elif cmd == "toggle":
            s["on"] = not s.get("on", False)
        elif cmd == "brightness":
            s.update(brightness=pct(value), on=pct(value) > 0)
        elif cmd == "colour":
            hue, sat = (round(float(x)) for x in str(value).split(","))
            s.update(hue=hue, sat=sat, mode="colour", on=True)
        elif cmd == "color":
            h, sat, _ = colorsys.rgb_to_hsv(*(int(x) / 255 for x in str(value).split(",")))
            s.update(hue=round(h * 360), sat=round(sat * 1000), mode="colour", on=True)
        elif cmd == "temp":
            s.update(temp=pct(value), mode="temp", on=True)
        elif cmd == "position":
            s["position"] = pct(value)
        elif cmd in ("open", "close"):
            if "position" in s or e.get("positionable"):
                s["position"] = 100 if cmd == "open" else 0
            else:
                s["open"] = cmd == "open"
        elif cmd != "stop":   # covers move at once, so stop leaves the position as it is
            return err("unknown_command")
        return ok()

    def set_entity(self, b):
        e = self.ent(b["id"])
        if e is None:
            return err("unknown_entity")
        e.setdefault("state", {}).update(b.get("state") or {})
        e.update({k: v for k, v in b.items() if k not in ("id", "state")})
        a = self.st["alarm"]
        if a.get("state") == "armed" and self.is_contact(e) and e["state"].get("open"):
            self.delay("entry_delay", a.get("entry_delay", 30), sensor=e["name"])
        return ok()

    # --- home state ---
    def zustand(self, dev):
        self.tick()
        now = time.time()
        z = {k: v for k, v in copy.deepcopy(self.st).items() if k not in PRIVATE}
        z["time"] = int(now)
        z["notifications"] = {lv: sum(1 for n in self.st["items"] if n["level"] == lv and not n["read"]) for lv in LEVELS}
        z["weather"]["current"]["fetched_at"] = int(now) - 600
        for h in z["weather"]["rain"].get("hours", []):
            h["t"] = int(now) // 3600 * 3600 + h.pop("in", 0) * 3600
        for w in z["waste"]:
            w["date"] = (date.today() + timedelta(days=w["days"])).isoformat()
        for c in z["cameras"]:
            for s in c["streams"]:
                s["url"] = f"{self.base}/stream/{c['id']}/{s['name']}"
            urls = {s["name"]: s["url"] for s in c["streams"]}
            c["main"], c["sub"] = urls.get("main", ""), urls.get("sub", "")
        if self.args.mqtt_port:
            z["mqtt"] = {"port": self.args.mqtt_port, "user": "im", "pass": "im", "topics": ["im/display"]}
        if "account" in dev:
            z["account"] = dev["account"]
        return ok(**z)

    # --- pairing and phone login ---
    def confirm(self, uid):
        p = self.pending[uid]
        if not p["token"]:
            p["token"] = secrets.token_hex(16)
            self.tokens[p["token"]] = {"uid": uid, "name": p["name"], "model": p["model"]}

    def koppeln(self, b):
        uid = str(b.get("uid", ""))
        if self.is_blocked(uid):
            return err("blocked")
        p = {"code": f"{random.randrange(10 ** 6):06d}", "at": time.time(), "token": None,
             "name": b.get("name") or "Tablet", "model": b.get("model", "")}
        p["expires"] = p["at"] + self.st.get("pair_seconds", 300)
        self.pending[uid] = p
        return ok(code=p["code"], expires_at=int(p["expires"] * 1000))

    def status(self, b):
        uid = str(b.get("uid", ""))
        p = self.pending.get(uid)
        if self.is_blocked(uid):
            return err("blocked")
        if not p or p["code"] != str(b.get("code")):
            return err("expired")
        if self.args.auto_confirm is not None and time.time() - p["at"] >= self.args.auto_confirm:
            self.confirm(uid)
        if p["token"]:
            del self.pending[uid]
            return ok(token=p["token"])
        return err("expired") if time.time() > p["expires"] else err("pending")

    def phone_code(self, b):
        email = str(b.get("email", "")).strip().lower()
        acc = next((a for a in self.st["accounts"] if a["email"].lower() == email), None)
        if acc is None:
            return err("unknown_email")
        req, code, exp = random.randrange(1, 2 ** 31), f"{random.randrange(10 ** 6):06d}", time.time() + 600
        self.phone[req] = {"code": code, "expires": exp, "account": acc, "uid": b.get("uid", "")}
        print(f"phone code for {acc['email']}: {code}", flush=True)
        return ok(request=req, expires_at=int(exp * 1000))

    def phone_login(self, b):
        r = self.phone.get(b.get("request"))
        if r is None or time.time() > r["expires"]:
            return err("expired")
        if str(b.get("code", "")).strip() != r["code"]:
            return err("wrong_code")
        del self.phone[b["request"]]
        tok, acc = secrets.token_hex(16), r["account"]
        self.tokens[tok] = {"uid": b.get("uid") or r["uid"], "name": acc["name"], "model": "phone",
                            "account": {**acc, "paired_at": int(time.time()), "model": "phone"}}
        return ok(token=tok)

    # --- test controls ---
    def control(self, action, b):
        if action == "confirm":
            for uid in list(self.pending):
                if b.get("uid") in (None, uid):
                    self.confirm(uid)
        elif action in ("block", "unblock"):
            if b.get("uid") is None:
                self.block_all = action == "block"
                self.blocked.clear()
            else:
                (self.blocked.add if action == "block" else self.blocked.discard)(str(b["uid"]))
        elif action == "forget_tokens":
            self.tokens.clear()
        elif action == "set_entity":
            return self.set_entity(b)
        elif action == "alarm_test":
            self.st["alarm_test"] = {"id": secrets.token_hex(4), "kind": b.get("kind", "leak"), "seconds": int(b.get("seconds", 5))}
        elif action == "set_setting":
            self.st["device"]["settings"][b["key"]] = b.get("value")
        elif action == "set":
            path = b["path"] if isinstance(b["path"], list) else b["path"].split(".")
            node = self.st
            for k in path[:-1]:
                node = node[k]
            node[path[-1]] = b.get("value")
        elif action == "notify":
            items = self.st["items"]
            items.append({"id": max((n["id"] for n in items), default=0) + 1, "level": b.get("level", "info"),
                          "title": b.get("title", ""), "body": b.get("body", ""), "read": False, "at": int(time.time())})
        elif action == "phone_code":
            email = str(b.get("email", "")).lower()
            hits = [(k, r) for k, r in self.phone.items() if r["account"]["email"].lower() == email]
            return ok(request=hits[-1][0], code=hits[-1][1]["code"]) if hits else err("unknown_email")
        elif action == "state":
            self.tick()
            return 200, self.st
        elif action == "stop":
            self.stop = True
        else:
            return err("not_found", 404)
        return ok()

    # --- routing ---
    def handle(self, method, path, q, b, auth):
        if path.startswith("/_stub/"):
            return self.control(path[7:], {**q, **b})
        parts = path.strip("/").split("/")
        if parts[0] == "stream" and len(parts) == 3:
            cam = next((c for c in self.st["cameras"] if str(c["id"]) == parts[1]), None)
            if cam and any(s["name"] == parts[2] for s in cam["streams"]):
                return 200, b"NOT A VIDEO STREAM, stand-in bytes\n" * 64, "application/octet-stream"
            return err("not_found", 404)
        if parts[:2] != ["api", "v1"]:
            return err("not_found", 404)
        p = "/".join(parts[2:])
        if p == "info":
            return ok(product="iM Smart Home Gateway", home=self.st["home"], version="stub")
        public = {"koppeln": self.koppeln, "koppeln/status": self.status,
                  "telefon/code": self.phone_code, "telefon/anmelden": self.phone_login}
        if p in public:
            return public[p](b) if method == "POST" else err("method", 405)
        dev = self.tokens.get(auth[7:] if auth.startswith("Bearer ") else "")
        if dev is None:
            return err("unknown_token", 401)
        if self.is_blocked(dev["uid"]):
            return err("blocked", 403)
        if p == "zustand":
            return self.zustand(dev)
        if p == "entkoppeln":
            del self.tokens[auth[7:]]
            return ok()
        if p == "befehl":
            return self.command(b["entity"], b["command"], b.get("value"))
        if p == "szene":
            sc = next((s for s in self.st["scenes"] if s["id"] == int(b["scene"])), None)
            if sc is None:
                return err("unknown_scene")
            for a in sc.get("actions", []):
                self.command(a["entity"], a["command"], a.get("value"))
            return ok()
        if p == "alarm":
            return self.alarm(b, dev)
        if p == "benachrichtigungen":
            items = self.st["items"]
            if method == "GET":
                return ok(items=sorted(items, key=lambda n: -n["at"]))
            if "delete" in b:
                items[:] = [n for n in items if n["id"] != int(b["delete"])]
            for n in items:
                if b.get("all") or n["id"] == b.get("id") or n["level"] == b.get("level"):
                    n["read"] = True
            return ok()
        if p == "startseite-geraete":
            self.st["device"]["settings"]["home_entities"] = [int(i) for i in b["ids"]]
            return ok()
        if p == "wassermelder/schliessen":
            e = self.ent(b["entity"])
            if e is None:
                return err("unknown_entity")
            e.setdefault("state", {})["leak"] = False
            for v in self.st["entities"]:
                if v.get("type") == "valve":
                    v.setdefault("state", {})["open"] = False
            return ok()
        if parts[2] == "foto" and len(parts) == 4:
            found = any(str(ph["id"]) == parts[3] for ph in self.st.get("media", {}).get("photos", []))
            return (200, JPEG, "image/jpeg") if found else err("not_found", 404)
        if parts[2] == "kamera" and parts[4:] == ["bild"]:
            found = any(str(c["id"]) == parts[3] and c.get("snapshot") for c in self.st["cameras"])
            return (200, JPEG, "image/jpeg") if found else err("not_found", 404)
        if parts[2] == "symbol" and len(parts) == 4:
            return 200, PNG, "image/png"
        if p == self.st["app"]["path"]:
            return 200, APK, "application/vnd.android.package-archive"
        return err("not_found", 404)


PNG, APK = png(), apk()


class Handler(BaseHTTPRequestHandler):
    gw: Gateway = None
    lock = threading.Lock()

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        u = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {}
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        with self.lock:   # one request at a time; the reply is serialised before the state changes again
            try:
                res = self.gw.handle(method, u.path, q, body if isinstance(body, dict) else {},
                                     self.headers.get("Authorization", ""))
            except (KeyError, ValueError, TypeError, AttributeError, IndexError):
                res = err("bad_request", 400)
            status, payload = res[0], res[1]
            ctype = res[2] if len(res) > 2 else "application/json; charset=utf-8"
            data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        if self.gw.stop:
            threading.Thread(target=self.server.shutdown, daemon=True).start()

    def log_message(self, *a):   # quiet: nobody may need to drain stderr
        pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the iM smart-home gateway (tests only)")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=str(Path(__file__).with_name("home.json")))
    ap.add_argument("--token")
    ap.add_argument("--auto-confirm", type=float)
    ap.add_argument("--mqtt-port", type=int)
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    Handler.gw = Gateway(data, args, srv.server_address[1])
    print(f"listening on http://127.0.0.1:{srv.server_address[1]}", flush=True)
    srv.serve_forever()
    srv.server_close()


if __name__ == "__main__":
    main()
