#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes) and compiles the manifest and resources into R classes with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for f in $(ls $t/aars/*/*.aar | sort); do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$p" != androidx.cardview ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -S src/main/res "${res[@]}" \
  --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torvato.sahanarunalu.ims_androidmobileapplication
PROPS
