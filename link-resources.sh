#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every AAR in target/aars on the class path and
# links the app's and the AARs' resources with Debian's aapt into target/resources.ap_, which
# Robolectric loads. The libraries' R classes are generated; the app's R.java is checked in.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=() packages=()
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_ -m -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf generated-sources/r/com/talvano
