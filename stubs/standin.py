#!/usr/bin/env python3
"""Stand-in for the outside services the config center calls, on one loopback port.

Not the real services: a small working replacement that answers from what it is given in a JSON file
(users, passwords, roles, AK/SK pairs, PDP verdicts, enterprise projects) and prints every request it receives.

  IAM        GET  /v3/OS-SIMPLE-CERT/ca, /v3/OS-SIMPLE-CERT/certificates   its certificate, PEM
             POST /v3/auth/tokens   password, hw_access_key (SDK-HMAC-SHA256 signed) and token methods;
                                    answers a PKI token in X-Subject-Token: the token JSON CMS-signed with its own
                                    certificate, DER, Base64, '/' as '-'
             GET  /v3-huawei/access/{ak}
  IAM proxy  POST /v3-paas/auth/dctokens
  PDP        POST /v3.0/PDP/authorization
  EPS        GET  /v1.0/enterprise-projects
  Alarms     POST /rest/plat/fmrecv/v2/alarms (ALM), /plat/fmrecv/v1/alarms (build); OC POST /oc/v2.3/tokens
             ("oc": user and credential → {"data": token}, each token good for "token_uses" alarms) and
             POST /oc/v2.3/alarm/thirdalarms (X-Auth-Token: an OC token, or an IAM token of a physical engine)
  AOM        POST /v1/{project_id}/ams/report/metricdata (X-Auth-Token: an issued IAM token)
  CTS        POST /v1.0/{project_id}/system/trace   404 for a project not in "cts_projects" (when given), 500 for
                                    the first "cts_failures" batches, else 200

The port speaks HTTPS and plain HTTP alike (it looks at the first byte of each connection): the IAM certificate
download is https, the Vert.x clients may use either.

  python3 stubs/standin.py --port 30200 --config stubs/standin.json
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import socket
import ssl
import subprocess
import tempfile
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
TOKENS = {}  # issued token -> (user, scope project or None)
OC_TOKENS = {}  # OC token -> alarms it may still post


class State:
    config = {}
    workdir = None
    cert = None
    key = None


def make_certificate(workdir):
    key = os.path.join(workdir, "key.pem")
    cert = os.path.join(workdir, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "30", "-subj", "/CN=standin-iam", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"],
                   check=True, capture_output=True)
    return cert, key


def user_by(field, value):
    for user in State.config.get("users", []):
        if user.get(field) == value:
            return user
    return None


def access_key(ak):
    for pair in State.config.get("access_keys", []):
        if pair["ak"] == ak:
            return pair
    return None


def issue_token(user, project=None):
    now = datetime.now(timezone.utc)
    expires = now + timedelta(seconds=user.get("ttl", 3600))
    project = project or user.get("project")
    body = {"token": {
        "methods": ["password"],
        "issued_at": now.strftime("%Y-%m-%dT%H:%M:%S.%fZ"),
        "expires_at": expires.strftime("%Y-%m-%dT%H:%M:%S.%fZ"),
        "user": {"id": user.get("id", user["name"] + "-id"), "name": user["name"],
                 "domain": {"id": user.get("domain_id", user["domain"] + "-id"), "name": user["domain"],
                            "xdomain_type": user.get("xdomain_type")}},
        "roles": [{"id": role + "-id", "name": role} for role in user.get("roles", [])]}}
    if project:
        body["token"]["project"] = {"id": user.get("project_id", project + "-id"), "name": project}
    text = json.dumps(body)
    signed = subprocess.run(["openssl", "cms", "-sign", "-nodetach", "-binary", "-outform", "DER",
                             "-signer", State.cert, "-inkey", State.key],
                            input=text.encode(), capture_output=True, check=True).stdout
    token = base64.b64encode(signed).decode().replace("/", "-")
    with LOCK:
        TOKENS[token] = (user, project)
    return token, text


def sdk_signature(method, path, query, headers, signed_names, body, date_time, scope, sk):
    canonical_headers = "".join("%s:%s\n" % (name, headers.get(name, "").strip()) for name in signed_names)
    canonical = "\n".join([method, path if path.endswith("/") else path + "/", query or "", canonical_headers,
                           ";".join(signed_names), hashlib.sha256(body).hexdigest()])
    to_sign = "\n".join(["SDK-HMAC-SHA256", date_time, scope, hashlib.sha256(canonical.encode()).hexdigest()])
    parts = scope.split("/")
    key = hmac.new(("SDK" + sk).encode(), parts[0].encode(), hashlib.sha256).digest()
    for part in parts[1:]:
        key = hmac.new(key, part.encode(), hashlib.sha256).digest()
    return hmac.new(key, to_sign.encode(), hashlib.sha256).hexdigest()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    ROUTES = []

    def log_message(self, fmt, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))

    def answer(self, status, body=None, headers=None):
        data = body if isinstance(body, bytes) else (json.dumps(body) if body is not None else "").encode()
        self.send_response(status)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(">>> %d %s" % (status, data[:300].decode(errors="replace")), flush=True)

    def dispatch(self, method):
        path, _, query = self.path.partition("?")
        body = self.read_body()
        print("<<< %s %s %s\n    %s" % (method, self.path, dict(self.headers), body.decode(errors="replace")),
              flush=True)
        for route_method, pattern, handler in self.ROUTES:
            match = re.fullmatch(pattern, path)
            if route_method == method and match:
                try:
                    return handler(self, body, query, *match.groups())
                except Exception as e:  # a malformed request
                    return self.answer(400, {"error": {"code": "STANDIN.400", "message": repr(e)}})
        self.answer(404, {"error": {"code": "STANDIN.404", "message": "no such path"}})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def token_user(self):
        with LOCK:
            return TOKENS.get(self.headers.get("X-Auth-Token", ""))


def route(method, pattern):
    def register(handler):
        Handler.ROUTES.append((method, pattern, handler))
        return handler
    return register


def unauthorized(req, message):
    req.answer(401, {"error": {"code": "IAM.0001", "message": message}})


@route("GET", r"/v3/OS-SIMPLE-CERT/(ca|certificates)")
def certificates(req, body, query, kind):
    with open(State.cert, "rb") as f:
        req.answer(200, f.read())


@route("POST", r"/v3/auth/tokens")
def auth_tokens(req, body, query):
    auth = json.loads(body)["auth"]
    identity = auth["identity"]
    scope_project = auth.get("scope", {}).get("project", {}).get("name")
    method = identity["methods"][0]
    if method == "password":
        given = identity["password"]["user"]
        user = user_by("name", given["name"])
        if not user or user.get("password") != given["password"]:
            return unauthorized(req, "wrong user or password")
    elif method == "hw_access_key":
        pair = access_key(identity["hw_access_key"]["access"]["key"])
        found = re.match(r"SDK-HMAC-SHA256 Credential=([^/]+)/(\S+), SignedHeaders=(\S+), Signature=(\w+)",
                         req.headers.get("Authorization", ""))
        if not pair or not found:
            return unauthorized(req, "unknown access key")
        headers = {k.lower(): v for k, v in req.headers.items()}
        expected = sdk_signature("POST", "/v3/auth/tokens", "", headers, found.group(3).split(";"), body,
                                 req.headers.get("X-Sdk-Date", ""), found.group(2), pair["sk"])
        if not hmac.compare_digest(expected, found.group(4)):
            return unauthorized(req, "signature mismatch")
        user = user_by("name", pair["user"])
    elif method == "token":
        known = TOKENS.get(identity["token"]["id"])
        if not known:
            return unauthorized(req, "unknown token")
        user = known[0]
    else:
        return unauthorized(req, "unsupported method " + method)
    token, text = issue_token(user, scope_project)
    req.answer(201, text.encode(), {"X-Subject-Token": token})


@route("GET", r"/v3-huawei/access/([^/]+)")
def secret_of(req, body, query, ak):
    if not req.token_user():
        return unauthorized(req, "admin token needed")
    pair = access_key(ak)
    if not pair:
        return req.answer(404, {"error": {"code": "IAM.0004", "message": "access key not found"}})
    req.answer(200, {"access": ak, "secret": pair["sk"], "user_id": pair["user"],
                     "expires_at": pair.get("expires_at", "2099-12-31T00:00:00.000000Z")})


@route("POST", r"/v3-paas/auth/dctokens")
def dockerclient_tokens(req, body, query):
    auth = json.loads(body)["auth"]
    key = auth["identity"]["hw_dockerclient_key"]
    pair = access_key(key["access"]["key"])
    if not pair or hmac.new(pair["sk"].encode(), pair["ak"].encode(), hashlib.sha256).hexdigest() \
            != key["shasecret"]["key"]:
        return unauthorized(req, "AK/SK mismatch")
    token, text = issue_token(user_by("name", pair["user"]), auth.get("scope", {}).get("project", {}).get("name"))
    req.answer(201, text.encode(), {"X-Subject-Token": token})


@route("POST", r"/v3.0/PDP/authorization")
def pdp_authorization(req, body, query):
    asked = json.loads(body)
    known = TOKENS.get(asked["principal"]["user_token"])
    if not known:
        return unauthorized(req, "unknown user token")
    verdicts = known[0].get("pdp", {})
    req.answer(200, {"results": [{"action": r["action"], "responseTo": r["id"],
                                  "verdict": verdicts.get(r["action"], verdicts.get("*", "deny"))}
                                 for r in asked["requests"]]})


@route("GET", r"/v1.0/enterprise-projects")
def enterprise_projects(req, body, query):
    if not req.token_user():
        return req.answer(401, {"error": {"error_code": "EPS.0004", "error_msg": "token invalid"}})
    projects = State.config.get("enterprise_projects", [])
    req.answer(200, {"enterprise_projects": projects, "total_count": len(projects)})


@route("POST", r"/v1.0/([^/]+)/system/trace")
def cts_trace(req, body, query, project):
    if not req.token_user():
        return unauthorized(req, "unknown token")
    projects = State.config.get("cts_projects")
    if projects is not None and project not in projects:
        return req.answer(404, {"error_code": "CTS.0404", "error_msg": "CTS is not enabled for " + project})
    with LOCK:
        failing = State.config.get("cts_failures", 0) > 0
        if failing:
            State.config["cts_failures"] -= 1
    if failing:
        return req.answer(500, {"error_code": "CTS.0500", "error_msg": "trace store unavailable"})
    req.answer(200, b"", {"x-request-id": uuid.uuid4().hex})


@route("POST", r"/rest/plat/fmrecv/v2/alarms|/plat/fmrecv/v1/alarms")
def alarm_receiver(req, body, query):
    json.loads(body)
    req.answer(200, {"result": "success"})


@route("POST", r"/oc/v2.3/tokens")
def oc_tokens(req, body, query):
    given = json.loads(body)
    oc = State.config.get("oc", {})
    if given.get("user_id") != oc.get("user") or given.get("value") != oc.get("credential"):
        return unauthorized(req, "wrong OC user or credential")
    token = uuid.uuid4().hex
    with LOCK:
        OC_TOKENS[token] = oc.get("token_uses", 1000000)
    req.answer(200, {"data": token})


@route("POST", r"/oc/v2.3/alarm/thirdalarms")
def oc_alarms(req, body, query):
    token = req.headers.get("X-Auth-Token", "")
    with LOCK:
        uses = OC_TOKENS.get(token, 0)
        if uses > 0:
            OC_TOKENS[token] = uses - 1
    if uses <= 0 and not req.token_user():
        return unauthorized(req, "OC token invalid or used up")
    json.loads(body)["data"]
    req.answer(200, {"result": "success"})


@route("POST", r"/v1/([^/]+)/ams/report/metricdata")
def aom_metrics(req, body, query, project):
    if not req.token_user():
        return unauthorized(req, "unknown token")
    json.loads(body)
    req.answer(200, {"errorCode": "SVCSTG.AMS.2000000", "errorMessage": "success"})


class Server(ThreadingHTTPServer):
    daemon_threads = True
    tls = None

    def finish_request(self, request, client_address):
        try:
            first = request.recv(1, socket.MSG_PEEK)
            if first == b"\x16":
                request = self.tls.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError) as e:
            print("connection from %s failed: %r" % (client_address, e), flush=True)
            return
        super().finish_request(request, client_address)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=30200)
    parser.add_argument("--config", required=True, help="JSON file with users, access_keys, enterprise_projects")
    args = parser.parse_args()
    with open(args.config) as f:
        State.config = json.load(f)
    State.workdir = tempfile.mkdtemp(prefix="standin-")
    State.cert, State.key = make_certificate(State.workdir)
    Server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    Server.tls.load_cert_chain(State.cert, State.key)
    server = Server((args.host, args.port), Handler)
    print("stand-in listening on %s:%d (http and https)" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
