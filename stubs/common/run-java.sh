#!/bin/sh
# Part of the stand-ins for scanner-service and OpenGrep (named in the README): compiles the
# stand-ins' Java sources once into stubs/.classes and runs the main class named first.
stubs=$(CDPATH= cd -- "$(dirname -- "$0")/.." && pwd)
java=${LORLANIA_JAVA_PATH:-java}
javac=$(dirname -- "$(command -v "$java")")/javac
[ -x "$javac" ] || javac=javac
classes="$stubs/.classes"
stamp="$classes/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$stubs" -name '*.java' -newer "$stamp" | head -n 1)" ]; then
  fresh="$classes.$$"
  mkdir -p "$fresh"
  "$javac" -nowarn -d "$fresh" $(find "$stubs" -name '*.java') || exit 1
  touch "$fresh/.stamp"
  rm -rf "$classes" && mv "$fresh" "$classes" 2>/dev/null || rm -rf "$fresh"
fi
main=$1
shift
exec "$java" -cp "$classes" "$main" "$@"
