#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts Maven has no plugin for:
# unpacks the AARs onto the class path and links the resources with Debian's aapt
# (R classes and the resources apk Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: classes onto the class path, res and manifests kept for aapt.
mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir"
  fi
  case "$name" in
    androidx.test.*) out="$T/test-classes" ;;
    *) out="$T/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
done

# Resources: the app's res first so it wins, then each library's.
res_args=(-S src/main/res)
packages=com.alrerex.conexumOne:com.wang.avi
for dir in "$T"/aar/*; do
  case "$(basename "$dir")" in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
