#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR's classes into target/classes, links the AARs' and
# src/main/res's resources with Debian's aapt2 into a resources apk with an R class for every package,
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
target=target
work=$target/android
rm -rf "$work"
mkdir -p "$work/flat" "$work/gen" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
overlays=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        overlays+=(-R "$work/flat/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
aapt2 link -o "$work/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java "$work/gen" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" -R "$work/flat/app.zip"
javac -nowarn -d "$target/classes" $(find "$work/gen" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$work/resources.apk
android_custom_package=com.ma.advertisingactivity
PROPERTIES
