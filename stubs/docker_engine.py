#!/usr/bin/env python3
"""Stand-in for the Docker Engine API (not Docker): serves on 127.0.0.1 the calls that
ContainerController makes through docker-java (pull, inspect and remove an image; create a
container, upload and download archives, start, wait, logs, remove). Images come from the image
store images.json; an image not in it fails to pull as a registry refuses it. A container is a
temporary folder: starting it runs the image's stand-in program from this folder on the
container's command, with CONTAINER_ROOT pointing at that folder.

    python3 stubs/docker_engine.py [PORT]      # prints the port, then DOCKER_HOST=tcp://127.0.0.1:PORT
"""
import io
import json
import os
import re
import shutil
import subprocess
import sys
import tarfile
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

import scanlib

pulled = set()
containers = {}


def inside(root, path):
    """The host path of a container path, refusing paths that leave the container."""
    full = os.path.realpath(os.path.join(root, path.lstrip("/")))
    if full != root and not full.startswith(root + os.sep):
        raise ValueError(f"path outside the container: {path}")
    return full


def run(container):
    entry = scanlib.image(container["image"])
    argv = entry["entrypoint"] + container["cmd"]
    program = os.path.join(scanlib.HERE, argv[0]) if argv else ""
    if not os.path.isfile(program):
        container.update(exit=127, stdout=b"", stderr=f"exec: '{argv[:1]}': executable file not found\n".encode())
        return
    env = dict(os.environ, **dict(e.split("=", 1) for e in container["env"]), CONTAINER_ROOT=container["root"])
    done = subprocess.run([program] + argv[1:], cwd=container["root"], env=env, capture_output=True)
    container.update(exit=done.returncode, stdout=done.stdout, stderr=done.stderr)


class Engine(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def handle(self):
        try:
            super().handle()
        except ConnectionResetError:
            pass

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, code, data=b"", kind="application/json"):
        if not isinstance(data, bytes):
            data = json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        path = re.sub(r"^/v[0-9.]+", "", url.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.body() if method in ("POST", "PUT") else b""
        match = lambda pattern: re.fullmatch(pattern, path)
        try:
            if method == "GET" and path == "/_ping":
                return self.reply(200, b"OK", "text/plain")
            if method == "POST" and path == "/images/create":
                name = query["fromImage"] + (":" + query["tag"] if query.get("tag") else "")
                if scanlib.image(name) is None:
                    return self.reply(404, {"message": f"pull access denied for {name}, repository does not exist or may require 'docker login'"})
                pulled.add(scanlib.normalize_image(name))
                return self.reply(200, (json.dumps({"status": f"Digest: {scanlib.digest(name)}"}) + "\n" +
                                        json.dumps({"status": f"Status: Downloaded newer image for {name}"}) + "\n").encode())
            if m := match(r"/images/(.+)/json"):
                name = unquote(m[1])
                if scanlib.normalize_image(name) not in pulled:
                    return self.reply(404, {"message": f"No such image: {name}"})
                repository, tag = scanlib.normalize_image(name).rsplit(":", 1)
                return self.reply(200, {"Id": "sha256:" + scanlib.digest(name)[7:][::-1], "RepoTags": [f"{repository}:{tag}"],
                                        "RepoDigests": [f"{repository}@{scanlib.digest(name)}"], "Created": "2024-01-01T00:00:00Z",
                                        "Architecture": "amd64", "Os": "linux", "Size": 1024})
            if method == "DELETE" and (m := match(r"/images/(.+)")):
                pulled.discard(scanlib.normalize_image(unquote(m[1])))
                return self.reply(200, [])
            if method == "POST" and path == "/containers/create":
                spec = json.loads(body)
                if scanlib.normalize_image(spec["Image"]) not in pulled:
                    return self.reply(404, {"message": f"No such image: {spec['Image']}"})
                cid = uuid.uuid4().hex
                root = os.path.realpath(tempfile.mkdtemp(prefix="container-"))
                os.makedirs(os.path.join(root, "tmp"))
                containers[cid] = {"image": spec["Image"], "cmd": spec.get("Cmd") or [], "env": spec.get("Env") or [], "root": root}
                return self.reply(201, {"Id": cid, "Warnings": []})
            m = match(r"/containers/([0-9a-f]+)(/\w+)?")
            if not m or m[1] not in containers:
                return self.reply(404, {"message": f"not served by the stand-in: {method} {path}"})
            container, action = containers[m[1]], m[2]
            if action == "/archive" and method == "PUT":
                with tarfile.open(fileobj=io.BytesIO(body)) as tar:
                    for member in tar.getmembers():
                        target = inside(container["root"], os.path.join(query["path"], member.name.lstrip("/")))
                        if member.isdir():
                            os.makedirs(target, exist_ok=True)
                        elif member.isfile():
                            os.makedirs(os.path.dirname(target), exist_ok=True)
                            with open(target, "wb") as file:
                                file.write(tar.extractfile(member).read())
                            os.chmod(target, member.mode & 0o777 or 0o644)
                return self.reply(200, b"", "text/plain")
            if action == "/archive" and method == "GET":
                source = inside(container["root"], query["path"])
                if not os.path.exists(source):
                    return self.reply(404, {"message": f"Could not find the file {query['path']} in container {m[1]}"})
                data = io.BytesIO()
                with tarfile.open(fileobj=data, mode="w") as tar:
                    tar.add(source, arcname=os.path.basename(source.rstrip("/")))
                return self.reply(200, data.getvalue(), "application/x-tar")
            if action == "/start":
                container["thread"] = threading.Thread(target=run, args=(container,))
                container["thread"].start()
                return self.reply(204)
            if action == "/wait":
                container["thread"].join()
                return self.reply(200, {"StatusCode": container["exit"]})
            if action == "/logs":
                frames = b""
                for stream, key in ((1, "stdout"), (2, "stderr")):
                    if query.get(key) in ("1", "true") and container.get(key):
                        frames += bytes([stream, 0, 0, 0]) + len(container[key]).to_bytes(4, "big") + container[key]
                return self.reply(200, frames, "application/vnd.docker.multiplexed-stream")
            if method == "DELETE" and action is None:
                shutil.rmtree(containers.pop(m[1])["root"], ignore_errors=True)
                return self.reply(204)
            return self.reply(404, {"message": f"not served by the stand-in: {method} {path}"})
        except (ValueError, KeyError, tarfile.TarError) as error:
            return self.reply(400, {"message": str(error)})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def do_HEAD(self):
        self.route("HEAD")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Engine)
    print(server.server_address[1], flush=True)
    server.serve_forever()
