#!/usr/bin/env bash
# Links the app's manifest with Capacitor's and the AARs' resources by Debian's aapt into the
# resource apk that Robolectric reads, writes R for Capacitor and each AAR with resources, and puts
# every AAR's classes.jar into the classes. Called by the build: aapt.sh AARS CAPACITOR_MAIN TARGET
set -euo pipefail
aars=$1 capacitor=$2 target=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for file in "$aars"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] || continue
  # aapt1 knows no <id> tag.
  find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is in src/main/java and keeps its values.
  [ -s "$aar/R.txt" ] && [ "$package" != androidx.viewpager ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
  -I "$aars/android-all.jar" -F "$target/classes/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/classes/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=com.getcapacitor.android
PROPS
