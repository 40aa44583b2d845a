#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied into target/aar. Puts each AAR's
# classes into target/classes, where the compilers and Robolectric find them; links the resources
# of src/main and of the AARs with Debian's aapt2, writing R for package unnamed and for each AAR's
# package; and tells Robolectric where the linked resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
flat=target/res-flat
rm -rf "$flat" target/generated-sources/r
mkdir -p "$flat" target/generated-sources/r target/classes target/test-classes/com/android/tools
libraries=()
packages=()
for file in target/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=target/aar/$name
    rm -rf "$aar"
    unzip -q "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d target/classes
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o "$flat/$name.zip"
        libraries+=("$flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$flat/app.zip"
aapt2 link -o target/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libraries[@]}" -R "$flat/app.zip" \
    --java target/generated-sources/r --custom-package unnamed \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=unnamed
END
