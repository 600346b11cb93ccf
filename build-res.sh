#!/bin/sh
# Build steps Maven has no plugin for: stages the sources, unpacks the AAR dependencies' classes
# into target/classes, makes the font assets and compiles all resources with Debian's aapt.
# $1 = "list": the staged source tree leaves out the files named in build-excluded.txt;
#      "all":  the whole tree is staged, so that the remaining errors can be counted.
set -e
T=target
rm -rf $T/staged && mkdir -p $T && cp -r src/main/java $T/staged
if [ "$1" != "all" ]; then
  grep -v '^\s*#' build-excluded.txt | grep -v '^\s*$' | while read -r f; do rm -f "$T/staged/$f"; done
fi
for a in $T/aar/*.aar; do d=${a%.aar}; mkdir -p $d; (cd $d && unzip -q -o ../$(basename $a) classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true); done
mkdir -p $T/classes
for d in $T/aar/*/; do [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../../$d/classes.jar -x 'META-INF/*'); done
grep -rl "<id " $T/aar/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
# Assets: the project's own, plus the fonts FontCache names, each a copy of a font this machine has.
rm -rf $T/assets && mkdir -p $T/assets/fonts
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
for f in $(grep -o '"fonts/[^"]*\.ttf"' src/main/java/app/fonts/FontCache.java | tr -d '"'); do
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$T/assets/$f"
done
S=""; PK=""
for d in $T/aar/*/; do
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); PK="$PK:$p"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  -A $T/assets --extra-packages ${PK#:}
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/$T/assets
android_custom_package=com.quaridor.shellfleet
EOT
