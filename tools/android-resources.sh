#!/usr/bin/env bash
# Puts the Android libraries' classes on the class path and makes R with Debian's aapt.
#   main: unzip each AAR of target/aar-files, put its classes into target/classes, run aapt
#   test: put the test AARs' classes into target/test-classes and write Robolectric's config
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "$1" = main ]; then
    mkdir -p $T/aars $T/classes $T/generated-sources/r
    res_args=()
    packages=()
    for aar in $T/aar-files/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$T/aars/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    mkdir -p src/main/assets
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
        -M src/main/AndroidManifest.xml -I $FRAMEWORK -A src/main/assets \
        -S src/main/res "${res_args[@]}" --extra-packages "$extra" -F $T/resources.ap_
else
    mkdir -p $T/test-classes/com/android/tools
    for aar in $T/test-aar-files/*.aar; do
        [ -f "$aar" ] || continue
        dir=$T/test-aars/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/test-classes
    done
    here=$(pwd)
    cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_custom_package=com.lansavel.appcloner
CONF
fi
