#!/bin/bash
# Extract AAR classes into target/classes, link resources with aapt, write R.java and the resource apk.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/res-libs $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aar/*.aar; do mkdir -p ${f%.aar}; unzip -qo $f -d ${f%.aar}; done
for d in $T/aar/*/; do
  n=$(basename $d)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aar/$n/classes.jar -x 'META-INF/*' 2>/dev/null || true)
  # support-compat (for the Parse SDK) repeats androidx core's attributes: its R is made from theirs
  if [ $n = support-compat ]; then P="$P:android.support.compat"; continue; fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    rm -rf $T/res-libs/$n; cp -r $d/res $T/res-libs/$n
    S="$S -S $T/res-libs/$n"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
find $T/res-libs -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
find $T/res-libs -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
find $T/res-libs -name "*.xml" -exec sed -i -E "s#\s*android:lStar=\"[^\"]*\"##g; s#<attr name=\"android:lStar\"\s*/>##g" {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyvenex.geo_quest.geofamily
PROPS
