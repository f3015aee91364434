#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun in the initialize phase):
# unzips the classes of the AARs that maven-dependency-plugin copied to target/aars into
# target/classes, links the app's manifest, assets and the AAR resources whose R the code reaches
# with Debian's aapt (target/gen gets the R classes, target/app.ap_ the resource table), and
# writes the test_config.properties that tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/gen" "$T/classes/com/android/tools"
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
done
# Debian's framework-res (API 29) lacks android:lStar, which core declares in its values.
sed -i '/<attr name="android:lStar"\/>/d' "$T"/aar/core-1.12.0/res/values/values.xml
res=()
for n in core-1.12.0 media-1.7.0 media3-session-1.4.1; do res+=(-S "$T/aar/$n/res"); done
aapt package -f -m --auto-add-overlay --extra-packages androidx.core:androidx.media:androidx.media3.session \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FW" -J "$T/gen" -F "$T/app.ap_"
p=$(pwd)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$p/src/main/AndroidManifest.xml
android_merged_assets=$p/src/main/assets
android_resource_apk=$p/$T/app.ap_
android_custom_package=lat.nrh.radios
PROPS
