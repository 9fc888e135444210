#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR's classes.jar into classes/, then has Debian's aapt
# package the app manifest with the AARs' resources (the resource apk Robolectric reads) and write
# the AARs' R classes. The app and its modules keep their own R.java, so aapt's app R is dropped.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf aar-x generated-sources/aapt && mkdir -p aar-x classes generated-sources/aapt test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res[@]}" \
  --extra-packages "$extra" -J generated-sources/aapt -F resources.ap_
rm -rf generated-sources/aapt/us
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$PWD/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties
