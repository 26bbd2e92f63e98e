#!/usr/bin/env bash
# AAR handling for plain Maven (called from exec-maven-plugin). Linux/macOS bash; needs only the JDK's `jar` + Debian's aapt.
#
#   android-aar.sh classes <aarDir> <classesOut>
#       merge classes.jar (+ libs/*.jar) of every AAR in <aarDir> into <classesOut>  (android-libs/target/classes)
#   android-aar.sh res <aarDir> <workDir> <manifest> <appResDir> <genJavaOut> <apOut> [framework-res.apk]
#       explode the res/ of every AAR, then ONE aapt (v1) run over app res + all AAR res:
#       -> <apOut> (binary resources for Robolectric) and R.java for the app + every AAR package (--extra-packages)
set -euo pipefail
mode=$1; shift
case "$mode" in
classes)
  AARS=$1; OUT=$2; STAMP=$OUT/.aar-classes.stamp
  if [ -f "$STAMP" ] && [ -z "$(find "$AARS" -newer "$STAMP" -print -quit)" ]; then echo "[aar classes] up to date"; exit 0; fi
  mkdir -p "$OUT"; tmp=$(mktemp -d)
  for aar in "$AARS"/*.aar; do
    rm -rf "$tmp"/*; (cd "$tmp" && jar xf "$aar" classes.jar libs 2>/dev/null || true)
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && (cd "$OUT" && jar xf "$j"); done
  done
  rm -rf "$tmp" "$OUT/META-INF/MANIFEST.MF"; touch "$STAMP"
  echo "[aar classes] merged $(ls "$AARS"/*.aar | wc -l) AARs into $OUT"
  ;;
res)
  AARS=$1; WORK=$2; MANIFEST=$3; APPRES=$4; GEN=$5; AP=$6; FRAMEWORK_RES=${7:-/usr/share/android-framework-res/framework-res.apk}
  STAMP=$WORK/.aapt.stamp
  if [ -f "$STAMP" ] && [ -f "$AP" ] && [ -z "$(find "$AARS" "$APPRES" "$MANIFEST" "$0" -newer "$STAMP" -print -quit)" ]; then echo "[aapt] up to date"; exit 0; fi
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }
  rm -rf "$WORK" "$GEN"; mkdir -p "$WORK" "$GEN"
  S_ARGS=(); PKGS=()
  for aar in "$AARS"/*.aar; do
    d=$WORK/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar" AndroidManifest.xml res 2>/dev/null || true)
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # aapt v1 does not know the <id name="x"/> shorthand (lifecycle 2.3.x, savedstate 1.1.x use it)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
  set -x
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$MANIFEST" -S "$APPRES" "${S_ARGS[@]}" -I "$FRAMEWORK_RES" \
    --extra-packages "$EXTRA" -J "$GEN" -F "$AP"
  { set +x; } 2>/dev/null
  touch "$STAMP"
  ;;
*) echo "usage: $0 classes|res ..." >&2; exit 2;;
esac
