#!/usr/bin/env python3
"""Rewrites the compiler <excludes> list in pom.xml from a list of source files that compile.
Usage: scripts/excludes.py OK_LIST [BAD_TESTS]  (paths under src/main/java/ or stubs/; every other source file is left out)"""
import collections, os, re, sys
ok = {l.strip() for l in open(sys.argv[1])}
allf = {}
for top in ('src/main/java', 'stubs'):
    for root, _, files in os.walk(top):
        for f in files:
            if f.endswith('.java') and f.count('.') == 1:
                allf[os.path.join(root, f)] = top
bad = sorted(p for p in allf if p not in ok)
bydir = collections.defaultdict(list)
for p in allf:
    bydir[os.path.dirname(p)].append(p)
lines = ['<exclude>**/*.*.java</exclude>']
done = set()
for p in bad:
    d = os.path.dirname(p)
    if all(q in bad for q in bydir[d]):
        if d not in done:
            done.add(d); lines.append('<exclude>%s/*.java</exclude>' % os.path.relpath(d, allf[p]))
    else:
        lines.append('<exclude>%s</exclude>' % os.path.relpath(p, allf[p]))
s = open('pom.xml').read()
body = '\n'.join('            ' + l for l in lines)
s = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
tests_bad = [l.strip() for l in open(sys.argv[2])] if len(sys.argv) > 2 else []
tbody = '\n'.join('            <testExclude>%s</testExclude>' % os.path.relpath(p, 'src/test/java') for p in sorted(tests_bad))
s = re.sub(r'(<testExcludes>\n).*?\s*(</testExcludes>)', lambda m: m.group(1) + (tbody + '\n' if tbody else '') + '          ' + m.group(2), s, flags=re.S)
open('pom.xml', 'w').write(s)
print(len(bad), 'files left out,', len(lines), 'lines;', len(tests_bad), 'tests left out')
