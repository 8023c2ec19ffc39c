#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#  $1 = project basedir, $2 = build directory (target)
# Inputs : target/aar-main.txt, target/aar-test.txt (':'-separated AAR paths, written by
#          maven-dependency-plugin:build-classpath in Maven resolution order)
# Outputs: target/aar/<name>/...            unpacked AARs
#          target/classes/...               classes.jar (+ libs/*.jar) of every compile AAR
#          target/test-classes/...          classes.jar of test-only AARs (androidx.test:monitor ...)
#          target/generated-sources/r/...   R.java for the app + every AAR package with an R.txt
#          target/app-res.ap_               compiled resources (resources.arsc + binary manifest + res/ + assets/)
#          target/generated-test-resources/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

UNPACK="$OUT/aar"
GEN="$OUT/generated-sources/r"
TRES="$OUT/generated-test-resources"
rm -rf "$UNPACK" "$GEN" "$TRES"
mkdir -p "$UNPACK" "$GEN" "$TRES/com/android/tools" "$OUT/classes" "$OUT/test-classes"

split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }

RES_ARGS=()
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
PKGS=(com.obsalin.watch2)
unpack() {   # $1 = aar path, $2 = classes destination
  local aar=$1 dest=$2
  local name; name=$(basename "$aar" .aar)
  # two AARs can share an artifactId (android.arch.core:runtime, android.arch.lifecycle:runtime)
  local dir="$UNPACK/$name"; [ -e "$dir" ] && dir="$UNPACK/$name-$(echo "$aar" | md5sum | cut -c1-8)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  local j
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    # class files only (no META-INF/MANIFEST.MF etc. in target/classes)
    if zipinfo -1 "$j" | grep -q '^META-INF/'; then
      unzip -qq -o "$j" -d "$dest" -x 'META-INF/*'
    else
      unzip -qq -o "$j" -d "$dest"
    fi
  done
  echo "$dir"
}

while read -r aar; do
  dir=$(unpack "$aar" "$OUT/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then ASSET_ARGS+=(-A "$dir/assets"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ " ${PKGS[*]-} " == *" $pkg "* ]] || PKGS+=("$pkg")
  fi
done < <(split "$OUT/aar-main.txt")

# test-only AARs (in aar-test.txt but not in aar-main.txt): classes only
while read -r aar; do
  grep -qF "$aar" "$OUT/aar-main.txt" || unpack "$aar" "$OUT/test-classes" >/dev/null
done < <(split "$OUT/aar-test.txt")

EXTRA=$(IFS=:; echo "${PKGS[*]-}")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/app-res.ap_"

cat > "$TRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app-res.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: R for $APP_PKG + ${#PKGS[@]} library packages; $(( ${#RES_ARGS[@]} / 2 )) library res dirs"
