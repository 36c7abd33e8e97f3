#!/bin/sh
# Run by Maven in generate-sources (pom.xml). Unpacks the support library's AARs, putting their
# classes in target/classes, then has aapt make R and the resource package that Robolectric loads.
set -e
cd target
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
	mkdir -p "${aar%.aar}"
	(cd "${aar%.aar}" && jar xf "../$(basename "$aar")" && cd ../../classes && jar xf "../${aar%.aar}/classes.jar")
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
	-M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/appcompat-v7/res \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F pizzanearyou.ap_
