#!/usr/bin/env bash
# Android resources for the Maven build (run by maven-antrun in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar-files/<scope>/).
#
#  0. each AAR unzipped to target/aar/<scope>/<artifact>/ (antrun then unzips their
#     classes.jar into target/classes, or target/test-classes for test-scope AARs)
#  1. app res (src/main/res + a generated values/public.xml pinning the ids of R.java)
#     + every AAR's res/ (aapt2-only syntax rewritten by aapt1_compat.py),
#     linked by Debian's aapt (v1) against $FRAMEWORK
#  2. R.java for every library package (--extra-packages) -> target/generated-sources/aapt-r
#     (the app's own R.java is NOT taken: src keeps the given one; ids are checked equal)
#  3. target/aapt/resources.ap_ (binary manifest + resources.arsc + res/) for Robolectric
#  4. target/test-classes/com/android/tools/test_config.properties pointing Robolectric at it
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
APP_PKG=com.calrenia.app
APP_R=src/main/java/com/calrenia/app/R.java
MANIFEST=src/main/AndroidManifest.xml
# resources.arsc + AndroidManifest.xml of android-all 14 (the pom unpacks them there);
# Debian's /usr/share/android-framework-res/framework-res.apk (API 29) lacks android:lStar
FRAMEWORK=${FRAMEWORK:-target/android-framework-34}
AAR=target/aar
OUT=target/aapt
GEN=$OUT/gen
RGEN=target/generated-sources/aapt-r
TESTCFG=target/test-classes/com/android/tools

rm -rf "$GEN" "$RGEN" "$OUT/app-res"
mkdir -p "$GEN" "$RGEN" "$OUT" "$TESTCFG"

# unzip each AAR Maven copied (target/aar-files/<scope>/<artifact>-<version>.aar)
for f in target/aar-files/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  d="$AAR/$scope/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ]; then python3 tools/aapt1_compat.py "$d/res"; fi
  fi
done

# app resources + generated public.xml
cp -r src/main/res "$OUT/app-res"
python3 tools/r_ids.py public "$APP_R" src/main/res > "$OUT/app-res/values/public.xml"

# library resources and packages
res_args=()
pkgs=()
for d in "$AAR"/*/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# resources.ap_ and the manifest are Robolectric's: the app's manifest plus the test-only
# activities of src/test/AndroidManifest-activities.xml, inserted before </application>
awk '/<\/application>/ { while ((getline l < "src/test/AndroidManifest-activities.xml") > 0) print l } { print }' \
  "$MANIFEST" > "$OUT/AndroidManifest.xml"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" "${assets[@]}" \
  -S "$OUT/app-res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" \
  --min-sdk-version 26 --target-sdk-version 34 \
  -F "$OUT/resources.ap_"

# keep the given app R.java: check aapt gave the same ids, then drop aapt's copy
python3 tools/r_ids.py check "$APP_R" "$GEN/${APP_PKG//.//}/R.java"
rm "$GEN/${APP_PKG//.//}/R.java"
cp -r "$GEN"/. "$RGEN"/

cat > "$TESTCFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/$OUT/AndroidManifest.xml
android_resource_apk=$BASE/$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "aapt: $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages, $(( ${#res_args[@]} / 2 )) library res dirs, framework $FRAMEWORK"
