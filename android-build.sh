#!/usr/bin/env bash
# Maven's part of an Android build, run by pom.xml after it has copied the AARs to target/aar:
# unpacks each AAR, puts its classes.jar on the class path (target/classes, or target/test-classes
# for the test-only androidx AARs), makes R and the resources apk with aapt, turns the icon-pack
# stand-in into an apk, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
target=$PWD/target
res=() packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case ${dir##*/} in
        androidx.*) classes=$target/test-classes ;;
        *) classes=$target/classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")") ;;
    esac
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
aapt package -f -M stubs/iconpack/AndroidManifest.xml -S stubs/iconpack/res -I "$framework" \
    -F "$target/iconpack.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cybevia.home
EOF
