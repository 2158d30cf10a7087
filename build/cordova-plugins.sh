#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources. Args: <build dir> <name@version>...
# Fetches each Cordova plugin from the npm registry by name and version (npm pack) and puts the
# Java sources of its src/android folder under <build>/generated-sources/cordova-plugins/<package path>,
# where the pom adds them as a source root. None of their code is kept in this repository.
set -euo pipefail
T=$1; shift
OUT=$T/generated-sources/cordova-plugins NPM=$T/npm
mkdir -p "$OUT" "$NPM"
for spec in "$@"; do
  name=${spec%@*}; version=${spec##*@}
  dir=$NPM/$name-$version
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$NPM" && npm pack --silent "$spec" >/dev/null)
    tar xzf "$NPM/$name-$version.tgz" -C "$dir"
    touch "$dir/.unpacked"
  fi
  for f in "$dir"/package/src/android/*.java; do
    pkg=$(sed -n 's/^package \([a-zA-Z0-9_.]*\);.*/\1/p' "$f" | head -1)
    mkdir -p "$OUT/${pkg//.//}"
    cp -p "$f" "$OUT/${pkg//.//}/"
  done
done
echo "cordova-plugins: $* -> $OUT"
