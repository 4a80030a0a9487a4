#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: aapt.sh <basedir> <build dir> <app package>
# Unzips the AARs that maven-dependency-plugin copied to target/aars/<scope>/, puts their classes in
# target/classes (test scope: target/test-classes), links app + library resources with aapt 1 into
# target/resources.ap_ with R.java for the app and every library package, and writes Robolectric's
# com/android/tools/test_config.properties.
set -euo pipefail
B=$1; T=$2; PKG=$3
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
trap 'rm -rf "$T/aars"' EXIT  # copy-dependencies never deletes stale AARs
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=(); PKGS=(); ASSETS=()
for f in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then  # aapt2-only syntax in library values -> aapt 1 syntax
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    RES+=(-S "$d/res")
  fi
  # a library with a non-empty R.txt refers to its own R class
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"
# aapt 1 writes long javadoc into every R.java (47 MB for 30 packages): strip it
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
