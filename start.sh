#!/usr/bin/env bash
# ./start.sh server [port]       starts the stand-in server (default port 8089)
# ./start.sh app [server-origin]  starts the app in Robolectric against it (default http://127.0.0.1:8089)
#                                 and takes the user's actions from standard input; log lines go to target/start.log
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
  server)
    mvn -B -q -Dstyle.color=never compile
    exec java -cp "target/classes:$(cat target/classpath.txt)" standin.StandInServer "${2:-8089}" ;;
  app)
    mvn -B -q -Dstyle.color=never test-compile
    exec java -Drobolectric.usePreinstrumentedJars=false -Drenrovo.server="${2:-http://127.0.0.1:8089}" \
      -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
      org.junit.runner.JUnitCore com.renrovo.passenger.start.Start 2>>target/start.log ;;
  *) sed -n '2,4p' "$0"; exit 1 ;;
esac
