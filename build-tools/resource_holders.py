#!/usr/bin/env python3
"""Dev-time helper (not run by the build): keeps the resource holder classes and the app's resources
in step with the files that build-list.txt names.

The app's files read resource ids through holder classes (resources.StringRes.login,
resources.LayoutRes.activity_login, ...) and through the app's R. This script
  1. writes one holder class per resource type in src/main/java/resources/, in the style of
     res/DrawableRes.java, with exactly the names the listed files read, each = R.<type>.<name>;
  2. adds each name that no resource defines yet (the app's res/ and, after one build, the libraries'
     target/android/R.txt) in its plainest working form: strings (text from the name), ids, colours,
     dimens, integers, bools, a placeholder image per drawable (one solid shape), a copy of a font the
     machine has per font; and lists what it can't make (layouts, styles, arrays, anims ...).
     Library resources are read from target/android/aar-res: build once before running it.
usage (from the project root):  python3 build-tools/resource_holders.py
"""
import glob, hashlib, os, re, shutil, struct, sys, zlib

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
RES = os.path.join(ROOT, 'src/main/res')
HOLDERS = {  # canonical holder class in package resources -> resource type
    'StringRes': 'string', 'LayoutRes': 'layout', 'IdRes': 'id', 'DrawableRes': 'drawable',
    'ColorRes': 'color', 'FontRes': 'font', 'AnimRes': 'anim', 'RawResources': 'raw',
    'StyleResources': 'style', 'IntegerRes': 'integer', 'ResourceArrays': 'array',
}
FILE_TYPES = {'layout', 'drawable', 'font', 'anim', 'raw', 'menu', 'xml', 'mipmap', 'animator', 'color'}


def listed_sources():
    out = []
    for line in open(os.path.join(ROOT, 'build-list.txt')):
        entry = re.sub('#.*', '', line).strip()
        if not entry:
            continue
        p = os.path.join(ROOT, entry)
        if os.path.isdir(p):
            for d, _, fs in os.walk(p):
                out += [os.path.join(d, f) for f in fs if f.endswith(('.kt', '.java'))]
        elif os.path.exists(p):
            out.append(p)
    return out


def references(files):
    refs = set()  # (type, name)
    for f in files:
        if '/src/main/java/resources/' in f:
            continue
        s = open(f, encoding='utf-8').read()
        aliases = {}
        for m in re.finditer(r'^import resources\.(\w+)(?: as (\w+))?;?\s*$', s, re.M):
            if m.group(1) in HOLDERS:
                aliases[m.group(2) or m.group(1)] = HOLDERS[m.group(1)]
        for alias, typ in aliases.items():
            for m in re.finditer(r'(?<![\w.])' + alias + r'\.([A-Za-z_]\w*)', s):
                refs.add((typ, m.group(1)))
        for m in re.finditer(r'\bresources\.(\w+)\.([A-Za-z_]\w*)', s):
            if m.group(1) in HOLDERS:
                refs.add((HOLDERS[m.group(1)], m.group(2)))
        r_names = [m.group(1) or 'R' for m in re.finditer(r'^import com\.galridex\.reader\.R(?: as (\w+))?;?\s*$', s, re.M)]
        if re.search(r'^package com\.galridex\.reader;?\s*$', s, re.M):
            r_names.append('R')
        for r in r_names:
            for m in re.finditer(r'(?<![\w.])' + r + r'\.(\w+)\.(\w+)', s):
                refs.add((m.group(1), m.group(2)))
        for m in re.finditer(r'\bcom\.galridex\.reader\.R\.(\w+)\.(\w+)', s):
            refs.add((m.group(1), m.group(2)))
    return refs


def defined():
    """(type, name) of every resource of the app's res/ and of the libraries' res (as the build copied
    them to target/android/aar-res; run one build first)."""
    have = set()
    dirs = [RES] + sorted(glob.glob(os.path.join(ROOT, 'target/android/aar-res/*/res')))
    for res in dirs:
        for d in os.listdir(res):
            typ = d.split('-')[0]
            for fn in os.listdir(os.path.join(res, d)):
                path = os.path.join(res, d, fn)
                if typ != 'values':
                    have.add((typ, fn.split('.')[0]))
                    if fn.endswith('.xml'):
                        for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                            have.add(('id', m.group(1)))
                    continue
                s = open(path, encoding='utf-8').read()
                for m in re.finditer(r'<(string-array|integer-array|string|color|dimen|integer|bool|style|array|attr|declare-styleable|plurals|item|id|fraction)\b([^>]*)>', s):
                    tag, attrs = m.group(1), m.group(2)
                    nm = re.search(r'\bname="([^"]+)"', attrs)
                    if not nm:
                        continue
                    t = re.search(r'\btype="([^"]+)"', attrs)
                    typ2 = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                    if tag == 'item':
                        if not t:
                            continue
                        typ2 = t.group(1)
                    have.add((typ2, nm.group(1).replace('.', '_').replace(':', '_')))
    return have


def res_references():
    """@type/name references inside the app's own resource files (layouts, styles ...)"""
    refs = set()
    for d, _, fs in os.walk(RES):
        for fn in fs:
            if fn.endswith('.xml') and fn != 'public.xml':
                for m in re.finditer(r'"@(?!android:)(\w+)/([\w.]+)"', open(os.path.join(d, fn), encoding='utf-8').read()):
                    refs.add((m.group(1), m.group(2).replace('.', '_')))
    return refs


def write_holders(refs):
    os.makedirs(os.path.join(ROOT, 'src/main/java/resources'), exist_ok=True)
    for cls, typ in HOLDERS.items():
        names = sorted(n for t, n in refs if t == typ)
        path = os.path.join(ROOT, 'src/main/java/resources', cls + '.java')
        if not names:
            if os.path.exists(path):
                os.remove(path)
            continue
        body = ''.join('    public static int %s = R.%s.%s;\n' % (n, typ, n) for n in names)
        open(path, 'w').write(
            'package resources;\n\nimport com.galridex.reader.R;\n\n'
            '/**\n * Ids of the %s resources that the app\'s files read through this holder (written by\n'
            ' * build-tools/resource_holders.py from the files in build-list.txt).\n */\n'
            'public abstract class %s {\n%s}\n' % (typ, cls, body))


def words(name):
    s = re.sub(r'([a-z])([A-Z])', r'\1 \2', name).replace('_', ' ').strip()
    return (s[:1].upper() + s[1:]) if s else name


COLOURS = {'white': 'FFFFFF', 'black': '000000', 'red': 'C62828', 'green': '2E7D32', 'blue': '1565C0',
           'grey': '9E9E9E', 'gray': '9E9E9E', 'orange': 'EF6C00', 'yellow': 'F9A825', 'purple': '6A1B9A',
           'pink': 'AD1457', 'brown': '795548', 'transparent': '00000000', 'primary': '1565C0', 'accent': 'FF6F00'}


def colour(name):
    low = name.lower()
    for k, v in COLOURS.items():
        if k in low:
            return v if len(v) == 8 else 'FF' + v
    h = hashlib.md5(name.encode()).digest()
    return 'FF%02X%02X%02X' % (60 + h[0] % 140, 60 + h[1] % 140, 60 + h[2] % 140)


def add_values(fname, entries):
    path = os.path.join(RES, 'values', fname)
    s = open(path).read() if os.path.exists(path) else '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n</resources>\n'
    i = s.rindex('</resources>')
    s = s[:i] + ''.join('    %s\n' % e for e in entries) + s[i:]
    open(path, 'w').write(s)


def png(path, name):
    rgba = bytes(int(colour(name)[i:i + 2], 16) for i in (2, 4, 6, 0))
    w, h = (24, 24) if name.startswith(('ic_', 'icon')) else (48, 24)
    circle = w == h
    rows = b''
    for y in range(h):
        row = b'\x00'
        for x in range(w):
            inside = not circle or (x - 11.5) ** 2 + (y - 11.5) ** 2 <= 11 ** 2
            row += rgba if inside else b'\x00\x00\x00\x00'
        rows += row

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def dedupe_values():
    """after merging branches (union merge): drop a one-line value entry whose name stands twice,
    keeping the first one whose string text was written by hand (not this script's text from the name)"""
    def entries(path):
        for i, line in enumerate(open(path, encoding='utf-8').read().split('\n')):
            m = re.match(r'\s*<(string|color|dimen|integer|bool|item)\b[^>]*\bname="([^"]+)"[^>]*(/>|>(.*)</\1>)\s*$', line)
            if m:
                t = re.search(r'\btype="([^"]+)"', line)
                key = (t.group(1) if m.group(1) == 'item' and t else m.group(1), m.group(2))
                generated = m.group(1) == 'string' and m.group(4) == words(m.group(2)).replace("'", "\\'")
                yield path, i, key, generated
    keep = {}
    paths = [os.path.join(RES, 'values', fn) for fn in sorted(os.listdir(os.path.join(RES, 'values')))]
    for path in paths:
        for p, i, key, generated in entries(path):
            if key not in keep or (keep[key][2] and not generated):
                keep[key] = (p, i, generated)
    for path in paths:
        drop = {i for p, i, key, _ in entries(path) if keep[key][:2] != (p, i)}
        lines = open(path, encoding='utf-8').read().split('\n')
        open(path, 'w', encoding='utf-8').write('\n'.join(l for i, l in enumerate(lines) if i not in drop))


def main():
    if not glob.glob(os.path.join(ROOT, 'target/android/aar-res/*/res')):
        sys.exit('build once first (mvn -B compile): the libraries\' resources in target/android/aar-res are read')
    dedupe_values()
    refs = references(listed_sources())
    write_holders(refs)
    have = defined()
    missing = sorted(r for r in refs | res_references() if r not in have)
    by = {}
    for t, n in missing:
        by.setdefault(t, []).append(n)
    made, left = 0, []
    for t, names in by.items():
        if t == 'string':
            add_values('strings.xml', ['<string name="%s">%s</string>' % (n, words(n).replace("'", "\\'")) for n in names])
        elif t == 'id':
            add_values('ids.xml', ['<item type="id" name="%s" />' % n for n in names])
        elif t == 'color':
            add_values('colors.xml', ['<color name="%s">#%s</color>' % (n, colour(n)) for n in names])
        elif t == 'dimen':
            add_values('dimens.xml', ['<dimen name="%s">16dp</dimen>' % n for n in names])
        elif t == 'integer':
            add_values('integers.xml', ['<integer name="%s">1</integer>' % n for n in names])
        elif t == 'bool':
            add_values('bools.xml', ['<bool name="%s">false</bool>' % n for n in names])
        elif t == 'drawable':
            os.makedirs(os.path.join(RES, 'drawable'), exist_ok=True)
            for n in names:
                png(os.path.join(RES, 'drawable', n + '.png'), n)
        elif t == 'font':
            os.makedirs(os.path.join(RES, 'font'), exist_ok=True)
            for n in names:
                face = 'DejaVuSans-Bold.ttf' if re.search('bold|semi|black|heavy|extra', n) else 'DejaVuSans.ttf'
                shutil.copy('/usr/share/fonts/truetype/dejavu/' + face, os.path.join(RES, 'font', n + '.ttf'))
        else:
            left += ['%s/%s' % (t, n) for n in names]
            continue
        made += len(names)
    print('holders: %d names read; %d resources added; still to write by hand: %d' % (len(refs), made, len(left)))
    for x in left:
        print('  missing', x)


if __name__ == '__main__':
    main()
