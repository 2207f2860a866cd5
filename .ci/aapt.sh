#!/bin/bash
# Unpacks the support AARs onto the class path, makes R with aapt and writes Robolectric's config.
set -e
t=$PWD/target
mkdir -p $t/aar-x $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=
for aar in $t/aar/*/*.aar; do
    x=$t/aar-x/$(basename $aar .aar)
    out=$t/classes
    [[ $aar = */test/* ]] && out=$t/test-classes
    rm -rf $x && unzip -qo $aar -d $x
    for jar in $x/classes.jar $x/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $out
    done
    if [ -n "$(ls -A $x/res 2>/dev/null)" ]; then
        res+=(-S $x/res)
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
    "${res[@]}" --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.caltavik.lock
EOP
