#!/bin/sh
# Starts the Eclipse IDE built by `mvn verify` with the LorlaNia plug-in installed, pointed for this
# run only at the stand-ins in stubs/ (as preference defaults, so the user's own settings win).
# Usage: ./start-ide.sh WORKSPACE_FOLDER        (or: xvfb-run -a ./start-ide.sh WORKSPACE_FOLDER)
here=$(CDPATH= cd -- "$(dirname -- "$0")" && pwd)
workspace=${1:?usage: ./start-ide.sh WORKSPACE_FOLDER}
ide=$(ls -d "$here"/com.lorlania.eclipse.product/target/products/com.lorlania.eclipse.ide/linux/gtk/*/ | head -n 1)
customization=$(mktemp)
printf 'com.lorlania.eclipse/scannerServicePath=%s\ncom.lorlania.eclipse/openGrepPath=%s\n' \
  "$here/stubs/scanner-service" "$here/stubs/opengrep/opengrep" > "$customization"
exec java -jar "$ide"plugins/org.eclipse.equinox.launcher_*.jar -data "$workspace" -pluginCustomization "$customization"
