#!/usr/bin/env python3
"""A stand-in for the city service, for runs on this machine; its calls are the routes in handle_call.

It keeps users, sessions, orders and notices in memory, reads places, menus, news, weather and
people from city-data.json beside this file, and computes every reply from that state. The three
cities live under /pilot/ (meybod), /pilot/city/yazd/ and /pilot/city/ardakan/; each call is
under {root}api/<call>. Two calls of its own stand for the café and other people:
POST {root}stub/order-status {"id","status"} and POST {root}stub/notice {"user","kind","data"}.

    python3 stubs/city_service.py [--port 8765]
"""
import argparse
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "city-data.json")
STATUSES = {"submitted", "accepted", "preparing", "ready", "completed", "rejected", "cancelled", "expired"}
SUBMISSION = re.compile(r"[A-Za-z0-9-]{8,64}")
REPLY_WINDOW = 600
MAX_QTY, MAX_LINES, MAX_BODY, MAX_NOTICES = 20, 30, 65536, 100


class Fail(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.body = status, dict(error=message, **extra)


def now():
    return int(time.time())


def public(record):
    """A copy without the private "_" keys that the state keeps beside a reply's fields."""
    return {k: v for k, v in record.items() if not k.startswith("_")}


class State:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        start = now()
        self.lock = threading.Lock()
        self.default_prefs = data.get("defaultPrefs", {})
        self.users = {u["username"]: u for u in data["users"]}
        self.by_id = {u["id"]: u for u in self.users.values()}
        fields = data["newsFields"]
        self.cities = {}
        for cid, c in data["cities"].items():
            places = {p["id"]: p for p in c["places"]}
            records = [{"id": p["id"], "kind": "place", "publishedAt": (start - p.get("agoMinutes", 0) * 60) * 1000,
                        "data": {k: p[k] for k in ("title", "address", "type", "lat", "lng", "phone")}}
                       for p in c["places"]]
            for n, row in enumerate(c["news"], 1):
                item = dict(zip(fields, row))
                records.append({"id": "%s-news-%d" % (cid, n), "kind": "news",
                                "publishedAt": (start - item.pop("agoMinutes") * 60) * 1000,
                                "data": item})
            people = []
            for p in c["people"]:
                person = {"user": p["user"], "public": bool(p.get("public"))}
                for key in ("position", "lastPosition"):
                    if key in p:
                        pos = dict(p[key])
                        pos["updated"] = start - pos.pop("agoMinutes", 0) * 60
                        person[key] = pos
                people.append(person)
            self.cities[cid] = {"weather": c["weather"], "places": places, "records": records, "people": people}
        self.sessions = {}     # token -> username
        self.orders = {}       # order id -> order (with private "_user", "_city", "_cart" keys)
        self.submissions = {}  # (city, username, submissionId) -> order id
        self.notices = []      # dicts with private "_city" key, oldest first
        self.counter = 1000

    # -- helpers ---------------------------------------------------------------------------------
    def user_for(self, token):
        name = self.sessions.get(token)
        return self.users.get(name) if name else None

    def person(self, p):
        u = self.users[p["user"]]
        out = {"id": u["id"], "name": u["name"], "username": u["username"]}
        for key in ("position", "lastPosition"):
            if key in p:
                out[key] = dict(p[key])
        return out

    def add_notice(self, city, user, kind, data):
        notice = {"id": secrets.token_hex(16), "user_id": user["id"], "kind": kind, "data": data,
                  "created": now(), "seen": 0, "_city": city}
        self.notices.append(notice)
        return notice

    def user_notices(self, city, user):
        # notices are appended in time order, so walking backwards gives newest first
        return [n for n in reversed(self.notices) if n["_city"] == city and n["user_id"] == user["id"]]

    # -- calls -----------------------------------------------------------------------------------
    def login(self, body):
        u = self.users.get(body.get("username")) if isinstance(body.get("username"), str) else None
        if not u or "password" not in u or body.get("password") != u["password"]:
            raise Fail(401, "نام کاربری یا رمز عبور درست نیست.")
        token = secrets.token_urlsafe(32)
        self.sessions[token] = u["username"]
        return token, {"me": {"id": u["id"], "name": u["name"], "username": u["username"]}}

    def people(self, city, user):
        people = self.cities[city]["people"]
        friends = set(user["friends"]) if user else set()
        return {"serverTime": now(),
                "friends": [self.person(p) for p in people if p["user"] in friends],
                "publicPeople": [self.person(p) for p in people if p["public"]]}

    def ordering(self, city, place_id):
        place = self.cities[city]["places"].get(place_id)
        if not place or "menu" not in place:
            raise Fail(404, "این مکان سفارش آنلاین ندارد.")
        m = place["menu"]
        return {"title": place["title"], "enabled": m["enabled"], "open": m["open"],
                "items": [dict(i) for i in m["items"]]}

    def order_create(self, city, user, body):
        if not user:
            raise Fail(401, "برای سفارش اول وارد حساب شو.")
        place_id, sub, lines = body.get("place"), body.get("submissionId"), body.get("items")
        if not isinstance(place_id, str) or not isinstance(sub, str) or not SUBMISSION.fullmatch(sub):
            raise Fail(400, "درخواست سفارش ناقص است.")
        if not isinstance(lines, list) or not lines:
            raise Fail(400, "سبد خرید خالی است.")
        if len(lines) > MAX_LINES:
            raise Fail(400, "تعداد اقلام سبد بیش از حد است.")
        cart, seen = [], set()
        for line in lines:
            if not isinstance(line, dict):
                raise Fail(400, "یکی از اقلام سبد نامعتبر است.")
            iid, qty, price = line.get("id"), line.get("qty"), line.get("price")
            if not isinstance(iid, str) or iid in seen:
                raise Fail(400, "یکی از اقلام سبد نامعتبر است.")
            if type(qty) is not int or not 1 <= qty <= MAX_QTY:
                raise Fail(400, "تعداد هر قلم باید بین ۱ تا ۲۰ باشد.")
            if type(price) is not int or price < 0:
                raise Fail(400, "قیمت یکی از اقلام نامعتبر است.")
            seen.add(iid)
            cart.append((iid, qty, price))
        place = self.cities[city]["places"].get(place_id)
        if not place or "menu" not in place:
            raise Fail(404, "این مکان سفارش آنلاین ندارد.")
        key = (city, user["username"], sub)
        fingerprint = [place_id] + [list(c) for c in cart]
        if key in self.submissions:
            old = self.orders[self.submissions[key]]
            if old["_cart"] == fingerprint:
                return {"order": public(old)}
            raise Fail(409, "این سفارش قبلاً با سبد دیگری ثبت شده؛ دوباره ثبت کن.", conflict="submission")
        menu = place["menu"]
        if not (menu["enabled"] and menu["open"]):
            raise Fail(409, "کافه الان سفارش نمی‌گیرد.", conflict="closed")
        items, total = [], 0
        for iid, qty, price in cart:
            item = next((i for i in menu["items"] if i["id"] == iid), None)
            if not item or item["price"] is None or not item["available"]:
                raise Fail(409, "بعضی اقلام دیگر موجود نیستند؛ منو به‌روز شد.", conflict="unavailable")
            if item["price"] != price:
                raise Fail(409, "قیمت بعضی اقلام تغییر کرده؛ منو به‌روز شد.", conflict="price")
            items.append({"id": iid, "name": item["name"], "qty": qty, "price": price, "lineTotal": qty * price})
            total += qty * price
        self.counter += 1
        t = now()
        order = {"id": "o" + secrets.token_hex(8), "number": str(self.counter), "place": place_id,
                 "placeTitle": place["title"], "status": "submitted", "total": total, "created": t,
                 "updated": t, "replyBy": t + REPLY_WINDOW, "items": items,
                 "_user": user["username"], "_city": city, "_cart": fingerprint}
        self.orders[order["id"]] = order
        self.submissions[key] = order["id"]
        return {"order": public(order)}

    def orders_of(self, city, user):
        if not user:
            raise Fail(401, "برای دیدن سفارش‌ها وارد حساب شو.")
        mine = [o for o in self.orders.values() if o["_city"] == city and o["_user"] == user["username"]]
        mine.sort(key=lambda o: int(o["number"]), reverse=True)  # numbers grow with time
        return {"items": [public(o) for o in mine]}

    def me(self, city, user):
        if not user:
            return {"me": None, "serverTime": now(), "unread": 0, "friends": [], "requests": []}
        friends = [{"id": self.users[f]["id"]} for f in user["friends"] if f in self.users]
        unread = sum(1 for n in self.user_notices(city, user) if n["seen"] == 0)
        return {"me": {"id": user["id"], "name": user["name"], "role": user.get("role", "member"),
                       "prefs": user.get("prefs", self.default_prefs)},
                "serverTime": now(), "unread": unread, "friends": friends, "requests": []}

    def notices_of(self, city, user):
        if not user:
            raise Fail(401, "برای دیدن اعلان‌ها وارد حساب شو.")
        return {"items": [public(n) for n in self.user_notices(city, user)[:MAX_NOTICES]]}

    def order_status(self, body):
        order = self.orders.get(body.get("id")) if isinstance(body.get("id"), str) else None
        if not order:
            raise Fail(404, "سفارشی با این شناسه پیدا نشد.")
        status = body.get("status")
        if status not in STATUSES:
            raise Fail(400, "وضعیت سفارش نامعتبر است.")
        order["status"], order["updated"] = status, now()
        self.add_notice(order["_city"], self.users[order["_user"]], "order", {"order": order["id"], "status": status})
        return {"order": public(order)}

    def notice(self, city, body):
        user = self.users.get(body.get("user")) if isinstance(body.get("user"), str) else None
        if not user:
            raise Fail(404, "کاربری با این نام پیدا نشد.")
        kind, data = body.get("kind"), body.get("data", {})
        if not isinstance(kind, str) or not kind or not isinstance(data, dict):
            raise Fail(400, "اعلان نامعتبر است.")
        n = self.add_notice(city, user, kind, data)
        return {"notice": public(n)}


def split_root(path):
    """Returns (city id, rest) for a path under a city root, or (None, None)."""
    m = re.fullmatch(r"/pilot/city/(yazd|ardakan)/(.*)", path)
    if m:
        return m.group(1), m.group(2)
    if path.startswith("/pilot/") and not path.startswith("/pilot/city/"):
        return "meybod", path[len("/pilot/"):]
    return None, None


class Handler(BaseHTTPRequestHandler):
    state = None

    def session_user(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "mm_session":
                return self.state.user_for(value)
        return None

    def body(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = -1
        if not 0 <= length <= MAX_BODY:
            raise Fail(400, "بدنهٔ درخواست نامعتبر است.")
        try:
            value = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError):
            raise Fail(400, "بدنهٔ درخواست JSON معتبر نیست.")
        if not isinstance(value, dict):
            raise Fail(400, "بدنهٔ درخواست JSON معتبر نیست.")
        return value

    def send(self, status, payload, cookie=None):
        raw = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.send_header("Cache-Control", "no-store")
        if cookie:
            self.send_header("Set-Cookie", "mm_session=%s; Path=/; HttpOnly; SameSite=Lax" % cookie)
        self.end_headers()
        self.wfile.write(raw)

    def handle_call(self, method):
        url = urlsplit(self.path)
        city, rest = split_root(url.path)
        if city is None:
            raise Fail(404, "این نشانی وجود ندارد.")
        s, query = self.state, parse_qs(url.query)
        body = self.body() if method == "POST" else None
        with s.lock:
            user = self.session_user()
            c = s.cities[city]
            route = (method, rest)
            if route == ("GET", "api/public"):
                return 200, {"records": c["records"]}
            if route == ("GET", "api/weather"):
                return 200, dict(c["weather"], updated=now())
            if route == ("POST", "api/login"):
                token, reply = s.login(body)
                return 200, reply, token
            if route == ("GET", "api/people"):
                return 200, s.people(city, user)
            if route == ("GET", "api/ordering"):
                return 200, s.ordering(city, (query.get("place") or [""])[0])
            if route == ("POST", "api/order-create"):
                return 200, s.order_create(city, user, body)
            if route == ("GET", "api/orders"):
                return 200, s.orders_of(city, user)
            if route == ("GET", "api/me"):
                return 200, s.me(city, user)
            if route == ("GET", "api/notices"):
                return 200, s.notices_of(city, user)
            if route == ("POST", "stub/order-status"):
                return 200, s.order_status(body)
            if route == ("POST", "stub/notice"):
                return 200, s.notice(city, body)
        raise Fail(404, "این نشانی وجود ندارد.")

    def dispatch(self, method):
        try:
            result = self.handle_call(method)
        except Fail as f:
            result = (f.status, f.body)
        except Exception as e:  # keep the server up and answer in the documented error shape
            self.log_error("error: %r", e)
            result = (500, {"error": "خطای داخلی سرویس؛ دوباره تلاش کن."})
        self.send(*result)

    def do_GET(self): self.dispatch("GET")

    def do_POST(self): self.dispatch("POST")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the city service.")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    Handler.state = State(DATA_FILE)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("city service stand-in on http://127.0.0.1:%d/pilot/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
