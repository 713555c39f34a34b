#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, then makes R and the resource apk with aapt
# and tells Robolectric where they are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/assets"; mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/assets" "$t/generated-sources/r"
ress=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aar-x/$name
  unzip -qo "$aar" -d "$d"
  out=$t/classes; case "$name" in androidx.test*) out=$t/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$d/res" ] && ress+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
rm -f "$t"/classes/META-INF/*.kotlin_module "$t"/classes/META-INF/MANIFEST.MF "$t"/test-classes/META-INF/*.kotlin_module "$t"/test-classes/META-INF/MANIFEST.MF
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/assets/"
if [ ! -f "$t/numeral/package/numeral.js" ]; then
  mkdir -p "$t/numeral" && (cd "$t/numeral" && npm pack -q numeral@2.0.6 >/dev/null && tar xzf numeral-2.0.6.tgz)
fi
[ -f "$t/numeral/package/numeral.js" ] && mkdir -p "$t/assets/js" && cp "$t/numeral/package/numeral.js" "$t/assets/js/"
extra=$(IFS=:; echo "${pkgs[*]}"):com.trexa.eform
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${ress[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -J "$t/generated-sources/r" \
  -F "$t/app.ap_" --custom-package com.melvovex.trexa --extra-packages "$extra"
find "$t/generated-sources/r" -name Manifest.java -delete  # the app writes its own Manifest.permission
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.melvovex.trexa
PROPS
