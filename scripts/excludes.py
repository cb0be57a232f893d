#!/usr/bin/env python3
"""Rewrites the compiler <excludes> list in pom.xml from a list of source files that compile.
Usage: scripts/excludes.py OK_LIST  (paths as src/main/java/...; every other source file is left out)"""
import collections, os, re, sys
ok = {l.strip() for l in open(sys.argv[1]) if l.strip().startswith('src/main/java/')}
allf = []
for root, _, files in os.walk('src/main/java'):
    for f in files:
        if f.endswith('.java') and f.count('.') == 1:
            allf.append(os.path.join(root, f))
bad = sorted(set(allf) - ok)
bydir = collections.defaultdict(list)
for p in allf:
    bydir[os.path.dirname(p)].append(p)
lines = ['<exclude>**/*.*.java</exclude>']
done = set()
for p in bad:
    d = os.path.dirname(p)
    rel = os.path.relpath(d, 'src/main/java')
    if all(q in bad for q in bydir[d]):
        if d not in done:
            done.add(d); lines.append('<exclude>%s/*.java</exclude>' % rel)
    else:
        lines.append('<exclude>%s</exclude>' % os.path.relpath(p, 'src/main/java'))
s = open('pom.xml').read()
body = '\n'.join('            ' + l for l in lines)
s = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
open('pom.xml', 'w').write(s)
print(len(bad), 'files left out,', len(lines), 'lines')
