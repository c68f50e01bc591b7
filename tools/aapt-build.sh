#!/bin/bash
# Compile app resources + unpacked AAR resources with aapt (v1); generate R.java for app and all AAR packages;
# write Robolectric's test_config.properties. Run from the project dir (Maven basedir);
# $1 is the build directory (default target).
set -euo pipefail
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
OUT_R=$T/generated-sources/r
mkdir -p $OUT_R $T/generated-test-resources/com/android/tools
# unpack each AAR (copied by dependency:copy-dependencies) to target/aars/<name>/, and its classes into target/classes
CLS=$T/classes; mkdir -p $CLS $T/aars
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aars/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd $CLS && jar xf "$j" && rm -rf META-INF); done
done
# SwipeLayout is built against the old support library: point its classes at AndroidX (tools/Jetify.java)
J=$T/jetify; JCP="$J/asm-9.7.jar:$J/asm-commons-9.7.jar"
javac -nowarn -d $J -cp "$JCP" tools/Jetify.java && java -cp "$JCP:$J" Jetify $CLS/com/daimajia/swipe
S_ARGS=(); PKGS=()
for d in $T/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 links against API 29 framework-res: drop qualifiers for API 30+ and attrs it does not know
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} + 2>/dev/null || true
    python3 tools/fix-aar-res.py "$d/res"
    S_ARGS+=(-S "$d/res")
  fi
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -f $T/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S_ARGS[@]}" \
  -I $FW -J $OUT_R -F $T/resources.ap_ ${EXTRA:+--extra-packages $EXTRA} \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" )
mkdir -p $T/merged-assets
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$( [ -d src/main/assets ] && echo $PWD/src/main/assets || echo $T/merged-assets )
android_custom_package=com.melvarex.dev
P
