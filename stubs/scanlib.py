"""Shared code of the scanner stand-ins in stubs/ (grype, trivy, semgrep, snyk, docker, jf).

Not the real scanners: each stand-in computes its findings from the target's packages - an
image's packages from the image store images.json, or a folder's requirements.txt and
package.json - matched against the small vulnerability list vulns.json, and writes them in its
scanner's report format. Run by stubs/docker_engine.py, CONTAINER_ROOT maps the container's
absolute paths to the container's folder.
"""
import hashlib
import json
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def host(path):
    """The host path of a path seen from inside a stand-in container."""
    root = os.environ.get("CONTAINER_ROOT")
    if root and path.startswith("/"):
        return os.path.join(root, path.lstrip("/"))
    return path


def load(name):
    with open(os.path.join(HERE, name)) as file:
        return json.load(file)


def option(args, name, default=None):
    """The value of --name VALUE or --name=VALUE."""
    for i, arg in enumerate(args):
        if arg == name and i + 1 < len(args):
            return args[i + 1]
        if arg.startswith(name + "="):
            return arg[len(name) + 1:]
    return default


def positional(args, with_value=("--output", "--file", "--format", "-o", "-f")):
    """The arguments that are neither options nor option values."""
    result, skip = [], False
    for arg in args:
        if skip:
            skip = False
        elif arg.startswith("-"):
            skip = arg in with_value
        else:
            result.append(arg)
    return result


def normalize_image(name):
    """Docker's reference rules: default registry docker.io, namespace library, tag latest."""
    name = name.split("@")[0]
    last = name.rsplit("/", 1)[-1]
    repo, tag = (name.rsplit(":", 1) if ":" in last else (name, "latest"))
    parts = repo.split("/")
    if not ("." in parts[0] or ":" in parts[0] or parts[0] == "localhost") or len(parts) == 1:
        parts = ["docker.io"] + (["library"] if len(parts) == 1 else []) + parts
    return "/".join(parts) + ":" + tag


def image(name):
    return load("images.json").get(normalize_image(name))


def digest(name):
    return "sha256:" + hashlib.sha256(json.dumps(image(name), sort_keys=True).encode()).hexdigest()


def fail(message, code=1):
    print(message, file=sys.stderr)
    sys.exit(code)


def dir_packages(path):
    """Packages declared by the requirements.txt and package.json files under path."""
    packages = []
    for folder, dirs, files in os.walk(path):
        dirs[:] = sorted(d for d in dirs if d not in (".git", "node_modules"))
        for file in sorted(files):
            full = os.path.join(folder, file)
            rel = os.path.relpath(full, path)
            if file == "requirements.txt":
                for line in open(full):
                    match = re.match(r"\s*([A-Za-z0-9_.-]+)\s*==\s*([^\s;#]+)", line)
                    if match:
                        packages.append({"name": match[1].lower(), "version": match[2], "ecosystem": "pypi", "path": rel})
            elif file == "package.json":
                manifest = json.load(open(full))
                for deps in ("dependencies", "devDependencies"):
                    for name, version in manifest.get(deps, {}).items():
                        packages.append({"name": name, "version": version.lstrip("^~=v"), "ecosystem": "npm", "path": rel})
    return packages


def target_packages(target):
    """(packages, os) of an image name, or of a folder (an existing path, or 'dir:' and 'fs://' ones)."""
    for prefix in ("dir:", "fs://"):
        if target.startswith(prefix):
            target = target[len(prefix):]
    if os.path.isdir(host(target)):
        return dir_packages(host(target)), None
    entry = image(target)
    if entry is None or "packages" not in entry:
        fail(f"could not fetch image '{target}': not found in the image store")
    return entry["packages"], entry.get("os")


def version_key(version):
    return [(0, int(t), "") if t.isdigit() else (1, 0, t) for t in re.findall(r"\d+|[a-z]+", version.lower())]


def findings(packages):
    """(package, vulnerability) pairs where the installed version is below the fixed one."""
    result = []
    for package in packages:
        for vuln in load("vulns.json"):
            if (vuln["ecosystem"] == package["ecosystem"] and vuln["package"].lower() == package["name"].lower()
                    and vuln.get("group") == package.get("group")
                    and version_key(package["version"]) < version_key(vuln["fixed"])):
                result.append((package, vuln))
    return result


def purl(package, os_info=None):
    name = f"{package['group']}/{package['name']}" if package.get("group") else package["name"]
    if package["ecosystem"] in ("apk", "deb"):
        distro = (os_info or {}).get("family", "alpine")
        return f"pkg:{package['ecosystem']}/{distro}/{name}@{package['version']}"
    return f"pkg:{package['ecosystem']}/{name}@{package['version']}"


def write(path, data):
    with open(host(path), "w") as file:
        json.dump(data, file, indent=2)
