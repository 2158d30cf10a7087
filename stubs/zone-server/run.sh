#!/bin/sh
# Starts the stand-in zone server (see src/zoneserver/ZoneServer.java):
#   stubs/zone-server/run.sh <data.json> [port] [store-dir]
# The port defaults to 8765, the store folder (uploads, received operations and events) to
# <java.io.tmpdir>/zoneserver-<port>, e.g. /tmp/zoneserver-8765. Maven compiles the server with the
# test sources and gives the classpath.
set -e
if [ $# -lt 1 ]; then
  echo "usage: $0 <data.json> [port] [store-dir]" >&2
  exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
cpfile=$(mktemp)
mvn -q -f "$repo/pom.xml" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cpfile" || { rm -f "$cpfile"; exit 1; }
cp=$(cat "$cpfile")
rm -f "$cpfile"
exec java -Dzoneserver.home="$here" -cp "$repo/target/test-classes:$cp" zoneserver.ZoneServer "$@"
