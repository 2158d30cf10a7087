#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources. Args: <basedir> <build dir>
# Compiles the stand-in of the access terminal's native library (stubs/native/posutil.c) with the
# machine's C compiler and the JDK's JNI headers into <build>/native/libposutil.so, where the tests'
# JVM and build/start.sh find it (-Djava.library.path). No architecture flags: it builds for this machine.
set -euo pipefail
B=$1; T=$2
SRC=$B/stubs/native/posutil.c OUT=$T/native/libposutil.so
CC=${CC:-gcc}
command -v "$CC" >/dev/null || { echo "$CC not found: apt-get install gcc" >&2; exit 1; }
if [ -f "$OUT" ] && [ -z "$(find "$SRC" "$0" -newer "$OUT" -print -quit)" ]; then
  echo "native: up to date"; exit 0
fi
JH=${JAVA_HOME:-$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java\.home = //p')}
[ -f "$JH/include/jni.h" ] || { echo "$JH/include/jni.h missing: a JDK (not a JRE) is needed" >&2; exit 1; }
mkdir -p "$T/native"
"$CC" -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$OUT" "$SRC"
echo "native: $OUT"
