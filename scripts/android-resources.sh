#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar*, puts their classes on the class path
# and runs Debian's aapt once to generate R for the app, com.selrato.common and every AAR.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-x"
res_args=() extra=com.selrato.common
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
  fi
done
for aar in "$target"/aar-test/*.aar; do
  [ -e "$target/aar/$(basename "$aar")" ] && continue
  dir="$target/aar-x/test-$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? = 11 ]
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$target/app.ap_"
