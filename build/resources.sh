#!/usr/bin/env bash
# Unpacks the support library's AARs and runs Debian's aapt to make R and the resource apk.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools"
res_args=() pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$t/aar-x/$name"
  mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  dest="$t/classes"; case "$name" in androidx.test*) dest="$t/test-aar-classes";; esac
  [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -0 mp3 -0 wav -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.brameto.laguarmadamp3offline\n' "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
