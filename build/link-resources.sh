#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class path, rewrites their resources into the syntax that Debian's
# aapt knows, and links them with the app's resources into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/aapt

unpack() { # aar, folder for its classes
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
for aar in $t/test-aars/*.aar; do unpack "$aar" $t/test-classes; done
res=() pkgs=()
for aar in $t/aars/*.aar; do
  unpack "$aar" $t/classes
  d=$t/aar/$(basename "$aar" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done

# Macros become their values; the rest is older syntax for the same resources.
perl -ne 'print "s|\\\@macro/$1\\b|$2|g;\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' \
  $t/aar/*/res/values*/*.xml > $t/aar/macros.pl
find $t/aar/*/res -name '*.xml' -path '*/values*' -print0 | xargs -0 perl -pi -e '
  s{<macro name="[^"]*">[^<]*</macro>}{}g;
  s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
  s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)}{$1$2}g;
  s{(<attr\b[^>]*name="android:[^>]*?)\s+format="[^"]*"}{$1}g;
  s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;'
find $t/aar/*/res -name '*.xml' ! -path '*/values*' -print0 | xargs -0 perl -pi -e 's{"\@id/}{"\@+id/}g'
find $t/aar/*/res -name '*.xml' -print0 | xargs -0 perl -pi $t/aar/macros.pl

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I $t/framework-res.jar -F $t/resources.ap_ -m -J $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The first commit holds these two R classes.
rm $t/generated-sources/aapt/com/bridera/streambridge/R.java $t/generated-sources/aapt/androidx/fragment/R.java
