# Stand-in for a Chef server's data, shared by the knife and chef-client stand-ins: environments, nodes, roles and
# cookbooks kept as JSON files in a state folder ($CHEF_STANDIN_STATE, else a `standin_state "..."` line of the
# knife.rb/client.rb in use, else /var/lib/chef-standin). Layout:
#   environments/<name>.json  {"name", "description", "cookbook_versions": {"apache": ">= 1.0.0"}}
#   roles/<name>.json         {"name", "run_list": ["recipe[x]", "role[y]"], "env_run_lists": {"<env>": [...]}}
#   nodes/<name>.json         {"name", "chef_environment", "run_list", "normal", "default", "override", "automatic"}
#   cookbooks/<name>.json     {"name", "versions": {"1.0.0": {"recipes": {"default": {"resources": ["package[httpd]"],
#                                                                        "fail": "message of a failing recipe"}}}}}
import hashlib
import json
import os
import re
import socket
import sys

DEFAULT_STATE = "/var/lib/chef-standin"


class ChefError(Exception):
    pass


def read_config(path):
    """Reads the settings of a knife.rb/client.rb: `key "value"` / `key 'value'` / `key :sym` / `key VALUE` lines."""
    cfg = {}
    with open(path, encoding="utf-8-sig") as f:
        for line in f:
            m = re.match(r"""\s*([a-z_]+)\s*(?:=\s*)?(?:"([^"]*)"|'([^']*)'|(\S+))\s*$""", line)
            if m:
                value = next(v for v in m.groups()[1:] if v is not None)
                cfg.setdefault(m.group(1), value)
            m = re.match(r"""\s*require\s+["']([^"']+)["']""", line)
            if m:
                cfg.setdefault("__requires", []).append(m.group(1))
    return cfg


def state_dir(cfg):
    return os.environ.get("CHEF_STANDIN_STATE") or (cfg or {}).get("standin_state") or DEFAULT_STATE


class State:
    def __init__(self, root):
        self.root = root
        if not os.path.isdir(root):
            raise ChefError("Chef server stand-in has no state folder %s" % root)

    def _dir(self, kind):
        return os.path.join(self.root, kind)

    def names(self, kind):
        d = self._dir(kind)
        if not os.path.isdir(d):
            return []
        return sorted(f[:-5] for f in os.listdir(d) if f.endswith(".json"))

    def get(self, kind, name):
        p = os.path.join(self._dir(kind), name + ".json")
        if not os.path.isfile(p):
            return None
        with open(p, encoding="utf-8") as f:
            return json.load(f)

    def put(self, kind, name, obj):
        os.makedirs(self._dir(kind), exist_ok=True)
        tmp = os.path.join(self._dir(kind), "." + name + ".json.tmp")
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(obj, f, indent=2, sort_keys=True)
        os.replace(tmp, os.path.join(self._dir(kind), name + ".json"))

    def environment(self, name):
        env = self.get("environments", name)
        if env is None and name == "_default":
            env = {"name": "_default", "cookbook_versions": {}}
        return env


def vtuple(v):
    return tuple(int(p) if p.isdigit() else 0 for p in v.split("."))


def satisfies(version, constraint):
    m = re.match(r"\s*(=|>=|<=|>|<|~>)?\s*([0-9.]+)\s*$", constraint or "")
    if not m:
        return True
    op, want = m.group(1) or "=", vtuple(m.group(2))
    have = vtuple(version)
    if op == "~>":  # pessimistic: ~> 1.2 means >= 1.2 and < 2.0; ~> 1.2.3 means >= 1.2.3 and < 1.3
        parts = m.group(2).split(".")
        upper = vtuple(".".join(parts[:-2] + [str(int(parts[-2]) + 1)])) if len(parts) > 1 else (want[0] + 1,)
        return want <= have < upper
    return {"=": have == want, ">=": have >= want, "<=": have <= want, ">": have > want, "<": have < want}[op]


def cookbook_version(state, env, cookbook):
    """The highest version of a cookbook the environment's constraint allows, or None."""
    cb = state.get("cookbooks", cookbook)
    if cb is None:
        return None, None
    constraint = (env.get("cookbook_versions") or {}).get(cookbook)
    ok = [v for v in cb.get("versions", {}) if satisfies(v, constraint)]
    if not ok:
        return None, None
    v = max(ok, key=vtuple)
    return v, cb["versions"][v]


def recipe_checksum(cookbook, recipe, version):
    return hashlib.md5(("%s::%s::%s" % (cookbook, recipe, version)).encode()).hexdigest()


def split_item(item):
    """'role[web]' -> ('role', 'web'); 'recipe[apache::ssl]' or 'apache::ssl' -> ('recipe', 'apache::ssl')."""
    item = item.strip()
    m = re.match(r"(role|recipe)\[([^\]]+)\]$", item)
    if m:
        return m.group(1), m.group(2)
    return "recipe", item


def expand_run_list(state, env_name, run_list, seen=None):
    """Expands roles (their env_run_lists entry for the environment first) into fully named recipes."""
    seen = set() if seen is None else seen
    recipes = []
    for item in run_list:
        if not item.strip():
            continue
        kind, name = split_item(item)
        if kind == "role":
            if name in seen:
                continue
            seen.add(name)
            role = state.get("roles", name)
            if role is None:
                raise ChefError("Chef::Exceptions::RoleNotFound: Role %s (included in the run list) was not found "
                                "on the Chef server" % name)
            sub = (role.get("env_run_lists") or {}).get(env_name, role.get("run_list", []))
            for r in expand_run_list(state, env_name, sub, seen):
                if r not in recipes:
                    recipes.append(r)
        else:
            full = name if "::" in name else name + "::default"
            if full not in recipes:
                recipes.append(full)
    return recipes


def attribute(node, path):
    """Looks an attribute up as Chef merges them: automatic, override, normal, default; dotted paths."""
    for level in ("automatic", "override", "normal", "default"):
        value = node.get(level) or {}
        for part in path.split("."):
            if isinstance(value, dict) and part in value:
                value = value[part]
            else:
                value = None
                break
        if value is not None:
            return value
    return None


def local_automatic(name):
    """The few automatic attributes a first chef-client run reports for this machine."""
    try:
        ip = socket.gethostbyname(socket.gethostname())
    except OSError:
        ip = "127.0.0.1"
    u = os.uname()
    return {"hostname": socket.gethostname(), "fqdn": socket.getfqdn(), "ipaddress": ip, "os": u.sysname.lower(),
            "kernel": {"release": u.release, "machine": u.machine}, "platform": "debian",
            "languages": {"python": {"version": sys.version.split()[0]}}}


def server_url(cfg):
    return (cfg or {}).get("chef_server_url", "https://localhost").rstrip("/")
