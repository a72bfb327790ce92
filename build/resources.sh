#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with aapt2, generates R, and unpacks the AARs' classes.
# Called by Maven (pom.xml) with the build directory; needs Debian's aapt and android-framework-res.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=()
overlays=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/aar/$name"
  unzip -q -o "$aar" -d "$work/aar/$name"
  [[ -f $work/aar/$name/classes.jar ]] && unzip -q -o "$work/aar/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [[ -d $work/aar/$name/res ]] && [[ -n $(ls -A "$work/aar/$name/res") ]]; then
    aapt2 compile --dir "$work/aar/$name/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own AAR dependencies (androidx.test) go on the test class path only
for aar in "$target"/aar-test/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$work/test-classes.jar"
  unzip -q -o "$work/test-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -o "$target/resources.ap_" \
  --java "$target/generated-sources/r" --auto-add-overlay --warn-manifest-validation ${extra:+--extra-packages "$extra"} \
  -A src/main/assets "${overlays[@]}" -R "$work/flat/app.zip"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.sap.ve
PROPS
