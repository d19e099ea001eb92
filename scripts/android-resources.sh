#!/bin/bash
# Run by the Maven build (generate-sources): android-resources.sh MAIN_AARS... -- TEST_AARS...
# Unpacks each AAR into its own folder, puts the classes of the main ones into target/classes and
# of the test ones into target/test-classes, makes R and the resource APK with Debian's aapt, and
# tells Robolectric where the manifest and the resources are.
set -e
rm -rf target/aar
mkdir -p target/aar target/classes target/test-classes/com/android/tools target/generated-sources/r
n=0
res=()
out=target/classes
for aar in "$@"; do
  if [ "$aar" = -- ]; then out=target/test-classes; continue; fi
  n=$((n + 1))
  mkdir -p target/aar/$n
  (cd target/aar/$n && jar xf "$aar")
  if [ -f target/aar/$n/classes.jar ]; then (cd $out && jar xf ../aar/$n/classes.jar); fi
  if [ -d target/aar/$n/res ]; then res+=(-S target/aar/$n/res); fi
done
rm -rf target/classes/META-INF target/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zentazo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
