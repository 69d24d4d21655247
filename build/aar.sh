#!/usr/bin/env bash
# Puts the AAR dependencies (copied by maven-dependency-plugin into target/aar) on the class path,
# links their resources with the app's through Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d="${aar%.aar}"
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    fi
    # lifecycle-runtime's one <id> tag is rejected by this aapt; it only serves ViewTreeLifecycleOwner.
    case "$d" in *lifecycle-runtime*) continue ;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R.java is the app's R.
rm -f "$t/generated-sources/r/com/zalretra/wawanplayer/R.java"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalretra.wawanplayer
PROPS
