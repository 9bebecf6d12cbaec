"""
Stand-in for the app's JSON server, for this machine, which has no real one. It serves
/api/app/v1/ from data.json beside it: logins issue tokens kept in memory, match start times are
offsets from now so status and start_text follow the clock, and the users' plans decide can_watch.
It also serves the team logos in logos/ and a playlist for each online stream.
Started by the tests, or by hand: python3 stubs/server.py [port] (8765 by default).
"""
import datetime
import json
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
UB = datetime.timezone(datetime.timedelta(hours=8))
STARTED = datetime.datetime.now(UB).replace(second=0, microsecond=0)
tokens = {}


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def plan(user):
    until = STARTED + datetime.timedelta(days=user["plan"]["days"])
    active = until > datetime.datetime.now(UB)
    day = until.strftime("%Y-%m-%d")
    notice = (f"Таны «{user['plan']['name']}» багц {day} хүртэл идэвхтэй." if active else
              f"Таны «{user['plan']['name']}» багцын хугацаа {day}-нд дууссан. "
              "Тоглолт үзэхийн тулд багцаа сунгана уу.")
    return {"name": user["plan"]["name"], "active": active, "until": day, "notice": notice}


def initials(name):
    return "".join(w[0] for w in name.replace("-", " ").split()[:2]).upper()


def match(m, base, detail=None):
    start = STARTED + datetime.timedelta(minutes=m["minutes"])
    now = datetime.datetime.now(UB)
    status = ("upcoming" if now < start else
              "live" if now < start + datetime.timedelta(minutes=m["length"]) else "ended")
    servers = [{"server": s["server"], "name": s["name"], "language": s["language"],
                "status": ("online" if status == "live" else "idle" if status == "upcoming" else
                           "offline") if s["up"] else "offline",
                "url": f"{base}/streams/{m['id']}/{s['server']}.m3u8"} for s in m["servers"]]
    sport = next(s["name"] for s in DATA["sports"] if s["key"] == m["sport"])
    out = {"id": m["id"], "title": m.get("title") or f"{m['home']} - {m['away']}",
           "home": m["home"], "away": m["away"],
           "home_logo": f"{base}/logos/{m['home_logo']}.png" if m.get("home_logo") else "",
           "away_logo": f"{base}/logos/{m['away_logo']}.png" if m.get("away_logo") else "",
           "home_initials": initials(m["home"]), "away_initials": initials(m["away"]),
           "sport": m["sport"], "sport_name": sport, "league": m["league"], "status": status,
           "start": start.strftime("%Y-%m-%dT%H:%M"), "start_text": start.strftime("%m/%d %H:%M"),
           "online_streams": sum(s["status"] == "online" for s in servers)}
    if detail is not None:
        out.update(can_watch=detail["active"], servers=servers)
    return out


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def send(self, status, body, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        auth = self.headers.get("Authorization", "")
        user = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if user is None:
            raise ApiError(401, "unauthorized", "Нэвтрэх хугацаа дууссан. Дахин нэвтэрнэ үү.")
        return user

    def serve(self, method):
        url = urlparse(self.path)
        base = f"http://{self.headers.get('Host')}"
        try:
            if method == "GET" and re.fullmatch(r"/logos/\w+\.png", url.path):
                with open(os.path.join(HERE, url.path.lstrip("/")), "rb") as f:
                    return self.send(200, f.read(), "image/png")
            stream = re.fullmatch(r"/streams/(\w+)/(\w+)\.m3u8", url.path)
            if method == "GET" and stream:
                m = next((m for m in DATA["matches"] if m["id"] == stream[1]), None)
                s = next((s for s in match(m, base, {"active": True})["servers"]
                          if s["server"] == stream[2]), None) if m else None
                if s is None or s["status"] != "online":
                    raise ApiError(404, "not_found", "Сервер одоогоор алга.")
                return self.send(200, b"#EXTM3U\n#EXT-X-TARGETDURATION:6\n",
                                 "application/vnd.apple.mpegurl")
            self.send(200, dict(ok=True, **self.api(method, url, base)))
        except ApiError as e:
            self.send(e.status, {"ok": False, "error": e.code, "message": e.message})
        except (OSError, ValueError):
            self.send(404, {"ok": False, "error": "not_found", "message": "Олдсонгүй."})

    def api(self, method, url, base):
        path = url.path.removeprefix("/api/app/v1/")
        if method == "POST" and path == "login/":
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            user = next((u for u in DATA["users"] if u["email"] == body.get("email", "").strip()
                         and u["password"] == body.get("password")), None)
            if user is None:
                raise ApiError(400, "invalid_credentials", "И-мэйл эсвэл нууц үг буруу байна.")
            token = secrets.token_hex(16)
            tokens[token] = user
            return {"token": token, "user": {"name": user["name"], "email": user["email"]}}
        user = self.user()
        if method == "POST" and path == "logout/":
            tokens.pop(self.headers["Authorization"][len("Bearer "):], None)
            return {}
        if method == "GET" and path == "me/":
            return {"user": {"name": user["name"], "email": user["email"]}, "plan": plan(user)}
        if method == "GET" and path == "sports/":
            return {"sports": DATA["sports"]}
        if method == "GET" and path == "matches/":
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            found = [match(m, base) for m in DATA["matches"]]
            found = [m for m in found if q.get("sport", "") in ("", m["sport"])
                     and q.get("status", "") in ("", m["status"])]
            return {"matches": sorted(found, key=lambda m: m["start"])}
        one = re.fullmatch(r"matches/([^/]+)/", path)
        if method == "GET" and one:
            m = next((m for m in DATA["matches"] if m["id"] == one[1]), None)
            if m is None:
                raise ApiError(404, "not_found", "Тоглолт олдсонгүй.")
            p = plan(user)
            return {"match": match(m, base, p), "plan": {"notice": p["notice"]}}
        raise ApiError(404, "not_found", "Олдсонгүй.")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
