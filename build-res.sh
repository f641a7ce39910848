#!/bin/bash
# Build step (exec-maven-plugin, generate-sources): unpacks the aars that maven-dependency-plugin
# copied to target/aar, compiles the app's and the aars' res/ with Debian's aapt into R classes and
# target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/aar-x $T/generated-sources/r src/main/assets/fonts/roboto
RES=(-S src/main/res)
PKGS=com.velveza.library_velveza_ui:com.velveza.library:com.velveza.library.login:com.velveza.ui.downloadhelper:org.wordpress.passcodelock
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-x/$n
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
# the Roboto fonts that LocalTool and AutoScanMaterial load, from Debian's fonts-roboto-unhinted
for f in /usr/share/fonts/truetype/roboto/unhinted/RobotoTTF/Roboto-*.ttf; do
  [ -f "src/main/assets/fonts/roboto/$(basename "$f")" ] || cp "$f" src/main/assets/fonts/roboto/
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$PKGS"
mkdir -p $T/classes/com/android/tools
B=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
P
