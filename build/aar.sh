#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into the class folders, res/ for
# aapt), then compiles the resources with Debian's aapt: R.java for the app and the libraries that
# read their own R, the resources apk, and the config through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$kind" = test ] && [ -e "$target/aars/main/${aar##*/}" ] && continue
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    done
done

libraries=android.support.compat:android.support.coordinatorlayout:android.support.design
libraries+=:android.support.mediacompat:android.support.transition:android.support.v7.appcompat
libraries+=:android.support.v7.cardview:android.support.v7.recyclerview:com.ogaclejapan.smarttablayout
aapt package -f -m --auto-add-overlay "${res_args[@]}" -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$libraries" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draderex.developers.marathidpstatus
CONFIG
