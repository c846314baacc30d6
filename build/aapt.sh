#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes on the class paths and makes R and the resources apk.
# 1. Each AAR that dependency:copy-dependencies copied is unzipped once to target/aar/<name>/; its classes.jar
#    (and libs/*.jar) go into target/classes (main AARs) or target/test-classes (test-only AARs).
# 2. Library res folders are copied and adapted for Debian's aapt (Android 10): <id name="x"/> becomes
#    <item name="x" type="id"/>, and android:lStar, which its framework-res.apk lacks, is left out.
# 3. aapt writes R.java for the app and for each library package, and the resources apk.
# 4. Robolectric finds manifest, resources apk and assets through com/android/tools/test_config.properties.
set -eu
target=$1
fw=$2
base=$(cd "$(dirname "$0")/.." && pwd)
main=$target/aar-files/main
all=$target/aar-files/all
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/aar-res" "$target/classes" "$target/test-classes" "$gen"

packages=()
resdirs=()
for aar in "$all"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ -f "$main/$name.aar" ]; then dest=$target/classes; else dest=$target/test-classes; fi
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -rf "$dest/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = "$target/classes" ]; then
      cp -r "$dir/res" "$target/aar-res/$name"
      find "$target/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
        -e '/android:lStar/d' {} +
    fi
  fi
  if [ "$dest" = "$target/classes" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    if [ -d "$target/aar-res/$name" ]; then resdirs+=(-S "$target/aar-res/$name"); fi
  fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -I "$fw" \
  --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorsavik.android.orbit
PROPS
