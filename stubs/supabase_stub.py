#!/usr/bin/env python3
"""Stand-in for the app's Supabase project, which can't be had here: the GoTrue auth endpoints that
AuthApi calls and the ai-chat Edge Function that AiApi calls, in memory, on 127.0.0.1.
Codes are "mailed" by printing them. The ai-chat reply is computed from the request, not a model.

    python3 stubs/supabase_stub.py 54321
then run the app with -Dbravevo.supabase.url=http://127.0.0.1:54321
"""
import json
import random
import secrets
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

CODE_TTL, RESEND_GAP, TOKEN_TTL = 300, 60, 3600
users = {}     # email -> {id, email, password, user_metadata}
codes = {}     # (email, type) -> (code or None once used, sent_at)
access = {}    # access_token -> (email, expires_at)
refresh = {}   # refresh_token -> email
lock = Lock()


class Refusal(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg


def user_json(u):
    return {"id": u["id"], "email": u["email"], "user_metadata": u["user_metadata"]}


def session(email):
    at, rt = secrets.token_hex(16), secrets.token_hex(16)
    access[at] = (email, time.time() + TOKEN_TTL)
    refresh[rt] = email
    return {"access_token": at, "token_type": "bearer", "expires_in": TOKEN_TTL,
            "refresh_token": rt, "user": user_json(users[email])}


def mail_code(email, kind):
    last = codes.get((email, kind))
    if last and time.time() - last[1] < RESEND_GAP:
        raise Refusal(429, "For security purposes, you can only request this after 60 seconds.")
    code = "%06d" % random.randrange(10 ** 6)
    codes[(email, kind)] = (code, time.time())
    print("mail to %s: %s code %s" % (email, kind, code), flush=True)
    return {}


def ensure_user(email):
    return users.setdefault(email, {"id": str(uuid.uuid4()), "email": email, "password": None,
                                    "user_metadata": {}})


def otp(body, _query, _bearer):
    email = body.get("email", "")
    if "@" not in email:
        raise Refusal(400, "Unable to validate email address: invalid format")
    if email not in users and not body.get("create_user"):
        raise Refusal(400, "Signups not allowed for otp")
    return mail_code(email, "email")


def recover(body, _query, _bearer):
    email = body.get("email", "")
    if email not in users:
        raise Refusal(400, "User not found")
    return mail_code(email, "recovery")


def verify(body, _query, _bearer):
    email, kind = body.get("email", ""), body.get("type", "")
    sent = codes.get((email, kind))
    if not sent or sent[0] != body.get("token") or time.time() - sent[1] > CODE_TTL:
        raise Refusal(403, "Token has expired or is invalid")
    codes[(email, kind)] = (None, sent[1])  # used once; the send time still counts for the 60 s gap
    ensure_user(email)
    return session(email)


def token(body, query, _bearer):
    if query == "grant_type=password":
        u = users.get(body.get("email", ""))
        if not u or u["password"] is None or u["password"] != body.get("password"):
            raise Refusal(400, "Invalid login credentials")
        return session(u["email"])
    if query == "grant_type=refresh_token":
        email = refresh.pop(body.get("refresh_token", ""), None)
        if email is None:
            raise Refusal(400, "Invalid Refresh Token: Refresh Token Not Found")
        return session(email)
    raise Refusal(400, "unsupported grant_type")


def update_user(body, _query, bearer):
    email, expires = access.get(bearer, (None, 0))
    if email is None or expires < time.time():
        raise Refusal(401, "invalid JWT: token is expired or invalid")
    u = users[email]
    if body.get("password") is not None:
        if len(body["password"]) < 6:
            raise Refusal(422, "Password should be at least 6 characters.")
        u["password"] = body["password"]
    u["user_metadata"].update(body.get("data") or {})
    return user_json(u)


def ai_chat(body, _query, _bearer):
    msgs = body.get("messages") or []
    if not msgs:
        raise Refusal(400, "messages is empty")
    content = msgs[-1].get("content")
    question, image = content, 0
    if isinstance(content, list):
        question = " ".join(p.get("text", "") for p in content if p.get("type") == "text")
        image = sum(len(p["image_url"]["url"]) for p in content if p.get("type") == "image_url")
    lines = ["%s 收到 %d 条消息。你的问题：" % (body.get("model"), len(msgs)), "```", question, "```"]
    if image:
        lines.append("附图数据 %d 字节。" % image)
    return {"choices": [{"index": 0, "message": {"role": "assistant", "content": "\n".join(lines)}}]}


ROUTES = {("POST", "/auth/v1/otp"): otp, ("POST", "/auth/v1/recover"): recover,
          ("POST", "/auth/v1/verify"): verify, ("POST", "/auth/v1/token"): token,
          ("PUT", "/auth/v1/user"): update_user, ("POST", "/functions/v1/ai-chat"): ai_chat}


class Handler(BaseHTTPRequestHandler):
    def handle_one(self, method):
        path, _, query = self.path.partition("?")
        try:
            if not self.headers.get("apikey"):
                raise Refusal(401, "No API key found in request")
            size = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(size) or b"{}")
            if (method, path) not in ROUTES:
                raise Refusal(404, "Not found")
            bearer = self.headers.get("Authorization", "").removeprefix("Bearer ")
            with lock:
                status, out = 200, ROUTES[(method, path)](body, query, bearer)
        except Refusal as r:
            status, out = r.status, {"msg": r.msg}
        except ValueError:
            status, out = 400, {"msg": "Invalid JSON body"}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.handle_one("POST")

    def do_PUT(self):
        self.handle_one("PUT")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
    print("Supabase stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
