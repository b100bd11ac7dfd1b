#!/bin/bash
# Puts the unpacked AARs' classes where javac and surefire see them, links the app's
# resources with theirs by Debian's aapt (writing R for the app and each library) and
# tells Robolectric where the linked resources are.
set -e
T="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  dest="$T/classes"; case "$name" in monitor-*|espresso-*|runner-*) dest="$T/aar-test-classes";; esac
  if [ ! -f "$d/.unpacked" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ "$dest" = "$T/classes" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=ru.talvovan.app_288000005793
P
