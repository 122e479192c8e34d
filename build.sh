#!/usr/bin/env bash
# Builds the plug-in, runs its tests inside the Eclipse workbench under Xvfb and materializes the
# IDE product. Tycho 4 needs Maven 3.9: Maven 3.9.9 is fetched once as a Maven Central artifact.
set -euo pipefail
cd "$(dirname "$0")"
cache=${LORLANIA_CACHE:-$HOME/.cache/lorlania}
maven=$cache/apache-maven-3.9.9
if [ ! -f "$maven/bin/mvn" ]; then
  mkdir -p "$cache"
  # Run outside this project, whose build extensions need Maven 3.9.
  (cd "$cache" && mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
    -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory="$cache")
  unzip -q -o "$cache/apache-maven-3.9.9-bin.zip" -d "$cache"
fi
if [ -n "${DISPLAY:-}" ] && [ "${1:-}" != "--xvfb" ]; then
  exec sh "$maven/bin/mvn" -B verify
fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" sh "$maven/bin/mvn" -B verify
