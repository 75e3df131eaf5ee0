#!/bin/bash
# Android's resource step for the Maven build: makes R (the app's and one per library package)
# and the resource APK with Debian's aapt, from src/main/res and the unpacked AARs' resources;
# puts the AARs' classes beside the app's; writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
top=$PWD
out=$(realpath --relative-to=. "${1:-target}")
mkdir -p $out/generated-sources/r $out/classes $out/test-classes/com/android/tools

res=(-S src/main/res)
pkgs=()
# the app's assets and the AARs' (fonts and data some libraries load) merged, as Android's build does
rm -rf $out/assets && mkdir -p $out/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $out/assets/
for aar in $out/aars/*.aar; do
  lib=${aar%.aar}
  [ -d "$lib" ] || unzip -qo "$aar" -d "$lib"
  if [ -f "$lib/classes.jar" ]; then
    unzip -qo "$lib/classes.jar" -d $out/classes
  fi
  [ -d "$lib/assets" ] && cp -rn "$lib/assets/." $out/assets/
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    # aapt 1 refuses <id name="..."/>
    grep -rlZ '<id name=' "$lib/res" | xargs -0 -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g'
    res+=(-S "$lib/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$out/assets
android_custom_package=com.pa.common_base
EOF
