#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, and plays the page and the device from standard input (README).
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.bravimex.webapp.core.AppHost
