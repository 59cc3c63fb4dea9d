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
# The AARs' R classes, from their R.txt (which holds no values), with ids of their own
for aar in $T/aar/*.aar; do
  unzip -p "$aar" R.txt > $T/r.txt 2>/dev/null || continue
  pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  python3 - "$pkg" $T/r.txt $T/r <<'PY'
import sys, collections
pkg, src, out = sys.argv[1:]
types, ids, n = collections.OrderedDict(), {}, 0
for line in open(src):
    kind, typ, name, value = line.split(None, 3)
    if kind == "int" and typ != "styleable":
        n += 1
        ids[(typ, name)] = 0x7fe00000 + n
    types.setdefault(typ, []).append((kind, name, value.strip()))
if not types:
    sys.exit()
java = ["package %s;" % pkg, "public final class R {"]
for typ, entries in types.items():
    java.append(" public static final class %s {" % typ)
    for kind, name, value in entries:
        if kind == "int[]":
            refs = [v.strip() for v in value.strip("{} ").split(",") if v.strip()]
            java.append("  public static final int[] %s = { %s };" % (name, ", ".join(str(0x7fe00000 + i + 1) for i in range(len(refs)))))
        elif typ == "styleable":
            java.append("  public static final int %s = %s;" % (name, value))
        else:
            java.append("  public static final int %s = %d;" % (name, ids[(typ, name)]))
    java.append(" }")
java.append("}")
import os
d = os.path.join(out, *pkg.split("."))
os.makedirs(d, exist_ok=True)
open(os.path.join(d, "R.java"), "w").write("\n".join(java) + "\n")
PY
done
# R is compiled here, outside the source roots, so the hand-written R.java in src stays out of the build
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalvolio.oner.lifa
P
