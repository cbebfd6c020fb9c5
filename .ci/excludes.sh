#!/usr/bin/env bash
# Refreshes the compiler's excludes in pom.xml from ../shared/compile-all.sh --fixpoint:
# everything that compiles together today is built, the rest is listed between the EXCLUDES markers.
set -eu
cd "$(git rev-parse --show-toplevel)"
out=${COMPILE_ALL_OUT:-target/compile-all}
[ "${1:-}" = "--reuse" ] || COMPILE_ALL_OUT="$out" bash ../shared/compile-all.sh --fixpoint | tail -1
python3 - "$out/excluded.txt" <<'PY'
import re, sys
files = [l.strip() for l in open(sys.argv[1]) if l.strip()]
rel = sorted(re.sub(r'^(src/main/java|stubs)/', '', f) for f in files)
lines = ''.join('            <exclude>%s</exclude>\n' % r for r in rel)
pom = open('pom.xml', encoding='utf-8').read()
pom = re.sub(r'(<!-- EXCLUDES -->\n).*?(\s*<!-- /EXCLUDES -->)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w', encoding='utf-8').write(pom)
print('%d files excluded' % len(rel))
PY
