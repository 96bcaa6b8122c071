#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin unpacked all AARs into
# target/aars/<artifact>/.  Usage: android-res.sh <basedir> <builddir> <app-package> [extra:packages]
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes  -> on javac/kotlinc/surefire class paths
#  2. runs Debian's aapt over src/main/res + every AAR's res/  -> R.java for the app package, the extra packages
#     and every AAR package that has an R.txt; and a resource apk target/android/resources.ap_
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
#  4. copies src/main/java, less the temporary excludes list of the pom, to target/main-src (the source root)
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; EXTRA=${4:-}; EXCLUDES="${*:5}"
AARS=$OUT/aars
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

# --- 0. unpack target/aars/*.aar (copied there by maven-dependency-plugin:copy-dependencies) ---------
for aar in "$AARS"/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
    # AAR values are written for aapt2; make them palatable to aapt (v1):
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format=".." name="android:y"/> -> <attr name="android:y"/>  (aapt1: "already defined")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
  fi
done

# --- 1. AAR classes -------------------------------------------------------------------------------
mkdir -p "$OUT/classes"
stamp=$OUT/aars/.merged
if [ ! -f "$stamp" ] || [ -n "$(find "$AARS" -name classes.jar -newer "$stamp" 2>/dev/null | head -1)" ]; then
  for jar in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null \
      || [ $? -eq 11 ]   # 11 = an exclude pattern matched nothing
  done
  touch "$stamp"
fi

# --- 2. aapt ----------------------------------------------------------------------------------------
RES=()
[ -d "$BASE/src/main/res" ] && RES+=(-S "$BASE/src/main/res")
PKGS=()
[ -n "$EXTRA" ] && PKGS+=("$EXTRA")
for d in "$AARS"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
EXTRA_ALL=$(printf '%s\n' "${PKGS[@]}" | tr ':' '\n' | sed '/^$/d' | sort -u | paste -sd:)
GEN=$OUT/generated-sources/r
APK=$OUT/android/resources.ap_
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES[@]}" \
  --custom-package "$PKG" ${EXTRA_ALL:+--extra-packages "$EXTRA_ALL"} \
  -J "$GEN" -F "$APK"

# --- 3. Robolectric build-system config --------------------------------------------------------------
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
# --- 4. main sources -----------------------------------------------------------------------------
rm -rf "$OUT/main-src"; cp -r "$BASE/src/main/java" "$OUT/main-src"
for f in $EXCLUDES; do rm -f "$OUT/main-src/$f"; done

echo "android-res.sh: $(( ${#RES[@]} / 2 )) res dirs, R packages: $PKG:$EXTRA_ALL"
