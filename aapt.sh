#!/usr/bin/env bash
# Build step, run by the pom: unpacks the AARs, puts their classes on the class path,
# and makes R with Debian's aapt from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/aar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for f in $A/*.aar; do
  d=${f%.aar}/
  [ -d $d ] || unzip -qo $f -d $d
  dest=$T/classes
  case $d in *.monitor/) dest=$T/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $dest || [ $? = 11 ]; fi
  done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    res+=(-S $d/res)
    pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
pkgs+=(com.melsatra.android.gpuimage)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.philips.GoSure
PROPS
