#!/bin/bash
# Compiles the app's and the support AARs' resources with Debian's aapt into R classes and resources.ap_,
# unpacks the AARs' classes onto the class path, and tells Robolectric where resources, manifest and assets are.
set -e
t=target
mkdir -p src/main/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res="-S src/main/res"; pkgs=""
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -o -q ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -m -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.meldetec.teloletbusmajulancar
P
