#!/bin/bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path and makes R.
# - target/aar-files holds the AARs (maven-dependency-plugin, initialize phase); each is unpacked
#   into target/aar/<artifact>/
# - their classes.jar are merged into target/aar-libs/all.jar (javac -extdirs, surefire class path)
# - Debian's aapt links src/main/res with the AARs' res into target/resources.ap_ and writes R.java
#   for the app and for every AAR package with res; Robolectric reads the apk through
#   com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-libs $T/aar-res $T/aar-classes $T/generated-sources/r $T/test-config
for a in $T/aar-files/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$T/aar/$n"
  unzip -qo "$a" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$T/aar/$n" 2>/dev/null || true
done
mkdir -p $T/aar-libs $T/aar-res $T/generated-sources/r $T/test-config/com/android/tools
# merged classes of every AAR
mkdir -p $T/aar-classes
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] && (cd $T/aar-classes && unzip -qo "../../$j" -x 'META-INF/*' 2>/dev/null || true)
done
(cd $T/aar-classes && rm -f ../aar-libs/all.jar && zip -qr ../aar-libs/all.jar .)
# res of the AARs, without the attributes this aapt cannot read
res_args=() pkgs=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  case "$pkg" in android.support.*) continue;; esac  # old support libs are only on the class path for Glide 3
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    python3 build/fixres.py "$T/aar-res/$n"
    res_args+=(-S "$T/aar-res/$n")
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FW --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
python3 build/fix_lstar.py $T/generated-sources/r > /dev/null
# the app keeps its own com.google.android.play.corecommon.R (a file of the first commit)
rm -rf $T/generated-sources/r/com/google/android/play/corecommon
cat > $T/test-config/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dallador.zlepseme_cesko
P
