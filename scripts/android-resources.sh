#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), generates R for the app and for each library package with aapt, packs
# resources and assets into target/resources.ap_, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
rm -rf $t/aar "$gen"
mkdir -p $t/aar $t/classes "$gen/com/dortario/burungnuri" $t/test-classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $fw -J "$gen/com/dortario/burungnuri" -F $t/resources.ap_
# Library code reads its own R class: the same ids under each library's package.
for p in "${pkgs[@]}"; do
    dir="$gen/${p//.//}"
    mkdir -p "$dir"
    sed "s/^package com\.dortario\.burungnuri;/package $p;/" "$gen/com/dortario/burungnuri/R.java" > "$dir/R.java"
done
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.dortario.burungnuri
PROPS
