#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and their
# res/ folders and packages to Debian's aapt, which makes R for the app and for each library.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x
mkdir -p target/classes target/generated-sources/r
res=""
pkgs=""
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res="$res -S $dir/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "${pkgs#:}"
