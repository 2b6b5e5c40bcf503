#!/bin/sh
# Builds the stand-in host and the mod, then starts the stand-in server with the mod and its console.
# Extra arguments go to the JVM, for example -Dfabric.development=true.
set -e
cd "$(dirname "$0")"
mvn -q -B -ntp -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -q -B -ntp package -DskipTests
exec java -javaagent:stubs/target/stubs-1.0.0.jar \
  -cp "target/jaldevia-1.0.0.jar:stubs/target/stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" "$@" standin.Main
