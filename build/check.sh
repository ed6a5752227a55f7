#!/usr/bin/env bash
# Developer aid: regenerates R and compiles every source (src/main/java + stubs/java, no exclude list) into a private
# temp dir, then prints the compiler errors whose file path contains one of the given substrings (all, summarized,
# with none). Needs one `mvn -B initialize` run first (it fills target/aar and target/jar-classpath.txt).
# Usage: build/check.sh [path-substring ...]
set -uo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
cache=${CHECK_CACHE:-/tmp/calvanor-check}
if [ ! -f "$cache/jar-classpath.txt" ]; then
    echo "no $cache yet: the lead has not prepared the class path cache" >&2; exit 2
fi
tmp=$(mktemp -d /tmp/check.XXXXXX)
trap 'rm -rf "$tmp"' EXIT
ln -s "$cache/aar" "$tmp/aar"
if ! bash "$base/build/android-res.sh" "$base" "$tmp" "$tmp/gen" > "$tmp/aapt.log" 2>&1; then
    echo "== aapt failed:"; grep -v '^\s*$' "$tmp/aapt.log" | head -60
    mkdir -p "$tmp/gen"
    [ -d "$cache/lastgood-gen" ] && cp -r "$cache/lastgood-gen/." "$tmp/gen/" && echo "(using the last good R)"
else
    rm -rf "$cache/lastgood-gen.$$"; cp -r "$tmp/gen" "$cache/lastgood-gen.$$" && rm -rf "$cache/lastgood-gen" && mv "$cache/lastgood-gen.$$" "$cache/lastgood-gen"
fi
cp=$(cat "$cache/jar-classpath.txt")
for j in "$cache"/aar/main/*/classes.jar "$cache"/aar/main/*/libs/*.jar; do [ -f "$j" ] && cp="$cp:$j"; done
find "$base/src/main/java" "$base/stubs/java" "$tmp/gen" -name '*.java' > "$tmp/files.txt" 2>/dev/null
mkdir -p "$tmp/out"
javac -nowarn -proc:none -encoding UTF-8 --release 17 -Xmaxerrs 100000 -d "$tmp/out" -cp "$cp" @"$tmp/files.txt" > "$tmp/javac.log" 2>&1
rc=$?
python3 - "$tmp/javac.log" "$rc" "$@" <<'EOF'
import re, sys, collections
log, rc, subs = sys.argv[1], sys.argv[2], sys.argv[3:]
blocks, cur = [], None
for line in open(log, encoding="utf-8", errors="replace"):
    if re.match(r"^/.*\.java:\d+: (error|warning):", line):
        cur = [line]; blocks.append(cur)
    elif cur is not None and not re.match(r"^\d+ (errors?|warnings?)$", line.strip()):
        cur.append(line)
errs = [b for b in blocks if ": error:" in b[0]]
if subs:
    sel = [b for b in errs if any(s in b[0].split(":")[0] for s in subs)]
    for b in sel:
        sys.stdout.write("".join(b))
    print(f"== {len(sel)} errors in the selected files ({len(errs)} in all)")
else:
    per = collections.Counter(b[0].split(":")[0].split("/src/main/java/")[-1] for b in errs)
    for f, n in per.most_common():
        print(f"{n:5d} {f}")
    kinds = collections.Counter(re.sub(r"^.*?: error: ", "", b[0]).strip()[:60] for b in errs)
    print("== by kind:")
    for k, n in kinds.most_common(25):
        print(f"{n:5d} {k}")
    print(f"== {len(errs)} errors in all (javac exit {rc})")
EOF
