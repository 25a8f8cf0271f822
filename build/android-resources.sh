#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes, their res/ folders and packages go to aapt, which builds R.java and the resource
# apk that Robolectric reads (com/android/tools/test_config.properties, under target/test-config).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-config/com/android/tools"
res=()
pkgs=()
for a in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=in.gartatix.keertan
PROPS
