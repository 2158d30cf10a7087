#!/usr/bin/env bash
# Starts the app under Robolectric (its Android host): SplashActivity -> IQMobile, then reads plugin
# calls from standard input, one a line ("Service action [json args]"), as the zone's web page would
# send them, and prints what the app shows and each result. Options: -Dnetwork=offline, -Dwait=<s>.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Djdk.net.hosts.file=build/hosts -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.logging=stderr "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.weltavia.host.Start
