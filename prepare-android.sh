#!/usr/bin/env bash
# Called by the build as: prepare-android.sh TARGET_DIR. Unpacks each AAR that Maven copied to
# TARGET_DIR/aar (its classes go to TARGET_DIR/classes), then makes R (the app's
# de.tickeos.mobile.android.R and the R of each AAR library) and the resource apk that
# Robolectric reads, with Debian's aapt.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")" && pwd)
out=$target/generated-sources/r
mkdir -p "$out" "$target/classes/com/android/tools"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar"
  (cd "$aar" && jar xf "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar" && rm -rf META-INF)
  [ -d "$aar/res" ] || continue
  # Debian's aapt knows ids only in their long form
  find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx.cardview.R is the project's own file, with its ids pinned in res/values/public.xml
  [ "$package" != androidx.cardview ] && packages+=("$package")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# .bin assets stay uncompressed: the tile readers open them through asset file descriptors
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -0 bin \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=de.tickeos.mobile.android
PROPS
