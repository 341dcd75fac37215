#!/usr/bin/env bash
# One aapt run over the app's resources and every AAR's: writes tv.q.player.R and each library's R
# with one set of ids into $1/generated-sources/r, the resource APK $1/resources.ap_, and the
# test_config.properties through which Robolectric finds the app without the Android Gradle plugin.
set -euo pipefail
target=$1; main=$(cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
libs=$target/aar-res-fixed
rm -rf "$gen" "$libs"; mkdir -p "$gen" "$libs"
args=(); packages=()
for dir in "$target"/aar-res/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$pkg" ] && packages+=("$pkg")
  cp -r "$dir/res" "$libs/$name"
  # Debian's aapt reads neither <id name=.../> nor android:lStar (API 31).
  find "$libs/$name" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e 's| android:lStar="[^"]*"||g' -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' {} +
  args+=(-S "$libs/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^tv\.q\.player$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  $( [ -d "$main/assets" ] && echo -A "$main/assets" ) -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=tv.q.player
PROPS
