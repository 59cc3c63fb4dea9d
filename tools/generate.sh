#!/bin/bash
# Build step of the pom (generate-sources): AAR classes into target/classes, AIDL interfaces into
# the generated source root ($1), aapt's R compiled into target/classes, the compiled resources
# into target/resources.ap_, and the file that tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
GEN="$1"
T=target
mkdir -p "$GEN" $T/classes $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; d=${d%-[0-9]*}
  unzip -o -q "$aar" classes.jar -d "$d"
  case "$d" in */monitor) ;; *) unzip -o -q "$d/classes.jar" -d $T/classes -x 'META-INF/*' ;; esac
done
find src/main/aidl -name '*.aidl' | while read f; do
  grep -q '^parcelable' "$f" || aidl -Isrc/main/aidl -o"$GEN" "$f"
done
mkdir -p $T/r
aapt package -f -m -J $T/r -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# R is compiled here, outside the source roots, so the hand-written R.java in src stays out of the build
javac -nowarn -d $T/classes $T/r/com/dalvolio/oner/lifa/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalvolio.oner.lifa
P
