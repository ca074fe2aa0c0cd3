#!/usr/bin/env bash
# Run by Maven in generate-sources: explodes the AARs into the class folders and compiles every
# resource with Debian's aapt into target/resources.ap_ and R.java (app, com.pelmelio, libraries).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/classes $T/test-classes $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

explode() {
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
unpack() {
  for a in "$1"/*.aar; do [ -f "$a" ] || continue; rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
}
unpack $T/aar; unpack $T/aar-test

RES=(); PKGS=(com.pelmelio)
for d in $T/aar/*/; do
  d=${d%/}
  explode "$d" $T/classes
  if [ -d "$d/res" ]; then
    # aapt knows framework attributes up to API 29 and not the aapt2 <id name=".."/> form
    for f in $(grep -rl 'android:lStar' "$d/res" || true); do
      sed -i -E 's/ android:lStar="[^"]*"//g; /<attr name="android:lStar"[^>]*\/>/d' "$f"; done
    for f in $(grep -rl --include='*.xml' '<id name=' "$d/res" || true); do
      sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$f"; done
    RES+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for d in $T/aar-test/*/; do [ -d "$d" ] && explode "${d%/}" $T/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

find $T/generated-sources/r -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
