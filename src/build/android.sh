#!/usr/bin/env bash
# Makes the androidx AARs (copied by the pom into target/aars) usable under Maven: unpacks their
# classes onto the class path (test AARs onto the test class path), links the app's and the
# libraries' resources with Debian's aapt into R classes and target/resources.ap_, and tells
# Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=() packages=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in "$t/aars/$kind"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi; done
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither <id name=...> nor API 31's android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core still reads the lStar index that was dropped above: point it at the alpha attribute.
sed -i -E 's/(public static (final )?int ColorStateListItem_android_alpha ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/' \
  "$t/generated-sources/r/androidx/core/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=art.dinkel.tinynudge
PROPS
