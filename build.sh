#!/bin/bash
# Run by mvn: builds libNinjaPython, the Python assets and the resource apk that Robolectric reads.
# Arguments: Maven's local repository and the JDK.
set -e
T=$PWD/target A=$T/assets
read STDLIB SONAME <<< $(/usr/bin/python3 -c 'import sysconfig as s; print(s.get_path("stdlib"), s.get_config_var("INSTSONAME"))')
gcc -shared -fPIC -Wno-deprecated-declarations -DSONAME=\"$SONAME\" -I$2/include -I$2/include/linux \
	$(/usr/bin/python3-config --embed --cflags) src/main/jni/NinjaPython.c -o $T/libNinjaPython.so \
	$(/usr/bin/python3-config --embed --ldflags)
rm -rf $A && mkdir -p $A $T/test-classes/com/android/tools
(cd $STDLIB && zip -qr $A/python2.7.zip . -x 'config-*' '*__pycache__*' 'lib-dynload*' &&
	zip -qr $A/lib-dynload.$(uname -m | sed s/aarch64/arm64/).zip lib-dynload -x '*__pycache__*')
aapt package -f -M src/main/AndroidManifest.xml -A $A -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $T/app.apk $PWD/src/main/AndroidManifest.xml \
	> $T/test-classes/com/android/tools/test_config.properties
unzip -oq $1/androidx/test/monitor/1.8.0/monitor-1.8.0.aar classes.jar -d $T
