#!/bin/sh
# usage: aar-res.sh TARGET_DIR FRAMEWORK_RES_APK BASEDIR   (run by exec-maven-plugin in generate-sources)
# Unpacks the AARs that dependency:copy-dependencies put in TARGET/aars/{main,test}: classes.jar into
# TARGET/classes (main) or TARGET/test-classes (test); then Debian's aapt makes R and the resource APK
# from the app's res and each main AAR's res.
set -eu
T=$1; FW=$2; BASE=$3
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=""; PKGS=""
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for a in "$T/aars/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d="$T/aar/$(basename "$a" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar"); fi
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"; fi
  done
done
PKGS=$(echo "${PKGS#:}" | tr ':' '\n' | sort -u | paste -sd: -)
# the first -S wins, so the app's own res overrides the libraries'
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" ${PKGS:+--extra-packages "$PKGS"}
