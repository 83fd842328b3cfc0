#!/usr/bin/env python3
"""Dev-time helper (not run by the build): resolve the Android (Gradle-module-metadata)
dependency closure the way Gradle would (highest version wins, KMP 'available-at'
redirects, dependency constraints), fetching .module/.pom files with Maven itself,
and print a flat <dependency> list (type aar|jar, exclusions *:*) for the pom.

usage: resolve_android_deps.py G:A:V ... [--test|@test G:A:V ...]  > deps.xml
Versions are chosen over main+test roots together; what main roots reach gets the
default (compile) scope, the rest <scope>test</scope>.
"""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = p.lower()
            rank = {"alpha": -3, "a": -3, "beta": -2, "b": -2, "rc": -1, "cr": -1}.get(re.sub(r"\d+", "", q), -4)
            num = re.sub(r"\D", "", q)
            out.append((0, rank, int(num) if num else 0))
    while out and out[-1] == (2, 0, ""):
        out.pop()
    return out

def vmax(a, b):
    if a is None: return b
    if b is None: return a
    return a if vkey(a) >= vkey(b) else b

def path(g, a, v, ext):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.{ext}")

def fetch(items):
    """items: set of (g,a,v). One Maven run downloads their .pom and (if published) .module."""
    need = [(g, a, v) for (g, a, v) in items if not os.path.exists(path(g, a, v, "pom"))
            or not (os.path.exists(path(g, a, v, "module")) or os.path.exists(path(g, a, v, "module") + ".lastUpdated"))]
    if not need:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>module</type>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for (g, a, v) in need)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>x</groupId><artifactId>x</artifactId><version>1</version>"
           f"<dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(pom)
        subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

def pick_variant(mod):
    libs = [v for v in mod["variants"]
            if v.get("attributes", {}).get("org.gradle.category") == "library"
            and v.get("attributes", {}).get("org.gradle.usage") == "java-runtime"]
    def score(v):
        at = v.get("attributes", {})
        s = 0
        pt = at.get("org.jetbrains.kotlin.platform.type")
        if pt == "androidJvm": s += 30
        elif pt == "jvm": s += 20
        elif pt is None: s += 10
        else: s -= 100
        if "stub" in v["name"].lower(): s -= 50
        if at.get("com.android.build.api.attributes.BuildTypeAttr", "release") != "release": s -= 5
        if at.get("org.gradle.libraryelements", "jar") not in ("jar", "aar"): s -= 5
        return s
    libs.sort(key=score, reverse=True)
    return libs[0] if libs and score(libs[0]) > -50 else None

NS = "{http://maven.apache.org/POM/4.0.0}"

def pom_info(g, a, v):
    t = ET.parse(path(g, a, v, "pom")).getroot()
    def tx(e, n):
        x = e.find(NS + n)
        return x.text.strip() if x is not None and x.text else None
    packaging = tx(t, "packaging") or "jar"
    deps = []
    ds = t.find(NS + "dependencies")
    for d in (ds if ds is not None else []):
        if tx(d, "scope") in ("test", "provided", "system") or tx(d, "optional") == "true":
            continue
        dv = tx(d, "version")
        if not dv or "$" in dv:
            sys.stderr.write(f"  ! {g}:{a}:{v}: dependency {tx(d,'groupId')}:{tx(d,'artifactId')} version {dv} unresolved, skipped\n")
            continue
        dv = dv.strip("[]()").split(",")[0]
        deps.append((tx(d, "groupId"), tx(d, "artifactId"), dv))
    return packaging, deps

def main(argv):
    argv = ["--test" if x == "@test" else x for x in argv]
    roots = [x for x in argv[:argv.index("--test")]] if "--test" in argv else list(argv)
    troots = argv[argv.index("--test") + 1:] if "--test" in argv else []
    allroots = roots + troots
    res = resolve(allroots)
    want, info = res
    def reach(rs):
        seen = set(); stack = [tuple(r.split(":")[:2]) for r in rs]
        while stack:
            ga = stack.pop()
            if ga in seen or ga not in want: continue
            seen.add(ga)
            e = info[(ga[0], ga[1], want[ga])]
            for (dg, da, dv) in e["deps"] + ([e["redirect"]] if e["redirect"] else []):
                stack.append((dg, da))
        return seen
    mainset = reach(roots)
    rows = []
    for (g, a), v in sorted(want.items()):
        e = info[(g, a, v)]
        if e["redirect"] or not e["file"]:
            continue
        ext = e["file"].rsplit(".", 1)[-1]
        if ext == "pom":
            continue
        rows.append((g, a, v, "aar" if ext == "aar" else "jar", (g, a) in mainset))
    # order: main before test; within each, dependents before their dependencies (as AGP
    # orders library resources: the first -S given to aapt wins), ties alphabetical
    order = {}
    def visit(ga, stack=()):
        if ga in order or ga in stack or ga not in want: return
        e = info[(ga[0], ga[1], want[ga])]
        for (dg, da, dv) in e["deps"] + ([e["redirect"]] if e["redirect"] else []):
            visit((dg, da), stack + (ga,))
        order[ga] = len(order)
    for ga in sorted(want): visit(ga)
    for (g, a, v, t, m) in sorted(rows, key=lambda r: (not r[4], -order[(r[0], r[1])])):
        typ = "<type>aar</type>" if t == "aar" else ""
        sc = "" if m else "<scope>test</scope>"
        print(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    sys.stderr.write(f"{len(rows)} artifacts ({sum(1 for r in rows if r[3]=='aar')} aar, {sum(1 for r in rows if not r[4])} test-only)\n")

def resolve(roots):
    want = {}          # (g,a) -> max requested version
    for r in roots:
        g, a, v = r.split(":")
        want[(g, a)] = vmax(want.get((g, a)), v)
    info = {}          # (g,a,v) -> dict(kind, deps, constraints, file, redirect)
    while True:
        todo = {(g, a, v) for (g, a), v in want.items() if (g, a, v) not in info}
        if not todo:
            break
        fetch(todo)
        for (g, a, v) in todo:
            e = {"deps": [], "cons": [], "file": None, "redirect": None}
            mp = path(g, a, v, "module")
            if os.path.exists(mp):
                mod = json.load(open(mp))
                var = pick_variant(mod)
                if var is None:
                    e["file"] = None
                elif "available-at" in var:
                    r = var["available-at"]
                    e["redirect"] = (r["group"], r["module"], r["version"])
                else:
                    for dd in var.get("dependencies", []):
                        if dd.get("attributes", {}).get("org.gradle.category") in ("platform", "enforced-platform"):
                            continue
                        ver = dd.get("version", {})
                        vv = ver.get("strictly") or ver.get("requires") or ver.get("prefer")
                        if vv:
                            e["deps"].append((dd["group"], dd["module"], vv.strip("[]()").split(",")[0]))
                    for dc in var.get("dependencyConstraints", []):
                        ver = dc.get("version", {})
                        vv = ver.get("strictly") or ver.get("requires") or ver.get("prefer")
                        if vv:
                            e["cons"].append((dc["group"], dc["module"], vv.strip("[]()").split(",")[0]))
                    files = [f["name"] for f in var.get("files", [])]
                    e["file"] = files[0] if files else None
            elif os.path.exists(path(g, a, v, "pom")):
                packaging, deps = pom_info(g, a, v)
                e["deps"] = deps
                e["file"] = "x." + ("aar" if packaging == "aar" else ("pom" if packaging == "pom" else "jar"))
            else:
                sys.stderr.write(f"MISSING: {g}:{a}:{v} (no pom served)\n")
            info[(g, a, v)] = e
        # recompute wants from the current selection (fixed point)
        new = {}
        for r in roots:
            g, a, v = r.split(":")
            new[(g, a)] = vmax(new.get((g, a)), v)
        changed = True
        while changed:
            changed = False
            for (g, a), v in list(new.items()):
                e = info.get((g, a, v))
                if not e:
                    continue
                edges = list(e["deps"]) + ([e["redirect"]] if e["redirect"] else [])
                for (dg, da, dv) in edges:
                    nv = vmax(new.get((dg, da)), dv)
                    if nv != new.get((dg, da)):
                        new[(dg, da)] = nv; changed = True
            for (g, a), v in list(new.items()):
                e = info.get((g, a, v))
                if not e:
                    continue
                for (cg, ca, cv) in e["cons"]:
                    if (cg, ca) in new:
                        nv = vmax(new[(cg, ca)], cv)
                        if nv != new[(cg, ca)]:
                            new[(cg, ca)] = nv; changed = True
        want = new
    return want, info

if __name__ == "__main__":
    main(sys.argv[1:])
