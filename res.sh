#!/bin/sh
# Run by `mvn generate-sources` (exec-maven-plugin) after maven-dependency-plugin copied the
# AARs to target/aar/{compile,test}. Puts each AAR's classes.jar on the class path, merges
# the app's res with every AAR's res through Debian's aapt (R.java + resource apk), and
# points Robolectric at the result.
set -e
cd "$(dirname "$0")"
T=$PWD/target
S= P=
for f in "$T"/aar/compile/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
for f in "$T"/aar/test/*.aar; do
  unzip -qo "$f" classes.jar -d "${f%.aar}"
  unzip -qo "${f%.aar}/classes.jar" -d "$T/test-classes"
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --custom-package eu.symevia.cb2g.client \
  --extra-packages "${P#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" eu.symevia.cb2g.client \
  > "$T/test-classes/com/android/tools/test_config.properties"
